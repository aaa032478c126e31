package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FileTree;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.ListStorageData;
import com.calnera.fcs.common.LsStorageResponse;
import com.calnera.fcs.common.StorageEntryResponse;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListStorage implements Dispatche {

    public ListStorage() {
    }

    /**
     * Lists the storage entries of the first list storage request of the job ticket.
     */
    public static JobReceipt listStorageInternal(FcsContext fcsContext, String jobTicketParm)
            throws FcsException {
        // Only the first list-storage request is served; with none, the receipt carries no
        // response.
        try {
            JobTicket jobTicket = new JobTicket(jobTicketParm, fcsContext);
            JobReceipt jobReceipt = new JobReceipt(jobTicket, fcsContext);
            Iterator i = jobTicket.getListStorageRequests().iterator();
            if (i.hasNext()) {

                final ListStorageData listRequest = (ListStorageData) i.next();
                String nextEntry = listRequest.getNextEntry();
                String prefix = listRequest.getPrefix();
                long max = listRequest.getTargetSize();
                long minAgeMs = listRequest.getAge();



                File dir = new File(listRequest.getPath());

                LsStorageResponse lsResp = new LsStorageResponse(listRequest);


                final long now = System.currentTimeMillis();

                File pathfile = new File(dir, prefix);

                FileTree ftree = null;
                StorageEntryResponse entry = null;
                // An empty nextEntry starts a new listing at dir/prefix; otherwise the listing
                // resumes from the entry returned last time.
                if (nextEntry.length() == 0) {
                    // ftree starts at partential directory
                    ftree = new FileTree(new File(dir, prefix));
                } else {
                    // ftree starts from before the nextEntry
                    File f = new File(dir, nextEntry);
                    // nextEntry must lie under dir/prefix, as cleanPath produces it. push puts
                    // parents first: prefix "a" and nextEntry "a/b/c" give [a/b, a/b/c].
                    LinkedList<File> resumePath = new LinkedList<File>();
                    // add the the directories that nextEntry is part of before
                    // FileTree constructor
                    while (!f.equals(pathfile)) {
                        resumePath.push(f);
                        f = f.getParentFile();
                    }

                    ftree = new FileTree(new File(dir, prefix), resumePath);

                }

                File f = null;
                int nPaths = 0;
                // max counts only listed entries; files that vanished or are too recent are
                // skipped without counting.
                while (max > nPaths && (f = ftree.getNext()) != null) {
                    if (!f.exists()) { // it may have been removed while we were
                    // waiting
                    } else if (now - f.lastModified() >= minAgeMs) {
                        entry = new StorageEntryResponse(cleanPath(f, dir));
                        lsResp.addEntry(entry.getRoot());
                        ++nPaths;
                    }
                }

                // entry
                File e;
                // The entry after the limit becomes the resume token; an empty token tells the
                // client the tree is exhausted.
                e = ftree.getNext();

                if (null == e) {
                    lsResp.setNextEntry("");
                } else {
                    lsResp.setNextEntry(cleanPath(e, dir));
                }

                jobReceipt.addResponse(lsResp);

            } // list storage item

            return jobReceipt;
        } catch (Exception e) {
            throw new FcsException(e);
        }
    }

    public JobReceipt doIt(FcsServlet servlet, // servlet
            String action, // action
            FcsContext fcsContext, // fcs context
            HttpServletRequest request, // request
            HttpServletResponse response) // response
            throws FcsException {

        fcsContext.setErrorPage(FcsServlet.getParam(request, "failurePage", ""));

        return listStorageInternal(fcsContext, FcsServlet.getParam(request, "jobTicket", null));
    }



    /*
     * changes the path to one suitable to retreive the file and returns it.
     * Note that iff this is running under windows, the backslashes are
     * replaced by forward-slashes to make it easier to cut-n-paste the command
     * value into a file "get" statement.
     */
    private static String cleanPath(final File f, final File dir) {
        // f must lie under dir. For example, dir /store and file /store/a/b give "a/b".
        String path = f.getAbsolutePath().substring(dir.getAbsolutePath().length()).replace('\\',
                '/');
        if (path.startsWith("/"))
            path = path.substring(1);
        return path;
    }


}
