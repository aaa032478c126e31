/*
 * FcsMultipartRequest parses the post and calls back fileStart at the start of each file part and
 * fileEnd at its end, so the fields carry the state those callbacks share with doIt. The ticket is
 * read lazily at the first file part, from the fields parsed so far or else the query string. If
 * the post has no file part, the ticket is read after parsing instead, so doIt still returns a
 * receipt. Each file part takes the next checkin request of the ticket in order, and each finished
 * part adds one CheckinResponse to the receipt.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Resources;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stores the file parts of a multipart/form-data post, each as a new item of the next checkin
 * request of the ticket, and answers the receipt. The ticket field must come before the first
 * file part.
 */
public class Checkin implements Dispatche
{
    private FcsContext _context;
    private HttpServletRequest _request;
    private JobTicket _ticket;
    private JobReceipt _receipt;
    /**
     * Consumed one request per file part, in post order; a part beyond the last request fails in
     * fileStart.
     */
    private Iterator<CheckinData> _requests;
    /**
     * The request of the part being streamed, read back in fileEnd to build its response.
     */
    private CheckinData _current;

    public Checkin() {
    }

    public JobReceipt doIt(FcsServlet servlet, String action, FcsContext context, HttpServletRequest request, HttpServletResponse response) throws FcsException {
        _context = context;
        _request = request;
        try {
            // The keep-alive thread writes to the response while the upload is read; a period of 0
            // or less starts none.
            if (Resources.getCheckinKeepAlivePeriod() > 0) {
                context.initCheckinKeepAliveThread(response.getWriter());
                context.startCheckinKeepAliveThread();
            }
            FcsMultipartRequest multipart = new FcsMultipartRequest(context, request, this);
            multipart.doIt();
            // A post without file parts never called fileStart, so the ticket is read here.
            if (_ticket == null) {
                readTicket(multipart);
            }
            // After all parts are stored, every field outside the __fcs__ set becomes a user param
            // of the context, one per value.
            for (String name : multipart.getParameterNames()) {
                if (!name.startsWith("__fcs__")) {
                    for (String value : multipart.getParameterValues(name)) {
                        context.addUserParam(name, value);
                    }
                }
            }
            return _receipt;
        }
        catch (Exception e) {
            FcsServlet.handleException(e);
            return null;
        }
    }

    public Item fileStart(FcsMultipartRequest request, String fileName) throws IOException, FcsException {
        if (_ticket == null) {
            readTicket(request);
        }
        if (!_requests.hasNext()) {
            throw new FcsException("Can't find the request data for this file stream");
        }
        _current = _requests.next();
        Item item = Item.newItem(_ticket.getMCSInfo(), _current, _context);
        if (_current.getDBChecksumOn()) {
            item.computeDBChecksum(true);
        }
        // The client asks for a network checksum with this header; "true" in any case turns it on.
        if ("true".equalsIgnoreCase(_request.getHeader("networkcheckinchecksum"))) {
            item.computeNetworkChecksum(true);
        }
        item.setFormat(_current.getFormat());
        _context.addNewItem(item);
        return item;
    }

    public void fileEnd(Item item) throws IOException, FcsException {
        item.getProtocol().closeFile();
        _receipt.addResponse(new CheckinResponse(_current, item.getHashName(), item.getFileName(), item.getSize(), item.getComment(),
                                                 item.getFormat(), item.getCorelationID(), item.getDBCheckSumFromOutputStream()));
    }

    /**
     * The ticket and failure page from the fields read so far, else from the query string.
     */
    private void readTicket(FcsMultipartRequest request) throws FcsException {
        _context.setErrorPage(param(request, "failurePage", ""));
        _ticket = new JobTicket(param(request, "jobTicket", null), _context);
        _receipt = new JobReceipt(_ticket, _context);
        _requests = _ticket.getCheckinRequests().iterator();
    }

    private String param(FcsMultipartRequest request, String name, String dflt) {
        // Lookup order: the resolved FCS name of the field, then its plain name, then the query
        // string, then dflt; an empty value counts as missing at each step.
        String value = request.getParameter(FcsClient.resolveFcsParam(name));
        if (Resources.isNull(value)) {
            value = request.getParameter(name);
        }
        return Resources.isNull(value) ? FcsServlet.getParam(_request, name, dflt) : value;
    }
}
