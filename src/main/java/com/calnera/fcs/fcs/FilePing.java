/*
 * Handles the fileping action by parsing the posted job ticket and checking each file-ping request
 * against the stored item it names. For each request, it adds a FilePingResponse holding the
 * item's hash name, the file name and the result of verifyFile to the context's receipt. The
 * receipt is returned for FcsServlet to send back.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FilePingData;
import com.calnera.fcs.common.FilePingResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilePing implements Dispatche
{
     public static JobReceipt filePingInternal(FcsContext fcsContext,String jobTicketXML) throws FcsException
     {
        try {
            JobTicket jobTicket = new JobTicket(jobTicketXML,fcsContext);
            // The new receipt is not kept in a local. The loop and the return reach it through
            // fcsContext.getReceipt().
            new JobReceipt(jobTicket,fcsContext);
                        
            for(FilePingData request : jobTicket.getFilePingRequests()) {
                
                Item item = Item.getItem(jobTicket.getMCSInfo(),request,request.getPath(),request.getHashName(),fcsContext,request.getFileSize(),false);

                fcsContext.getReceipt().addResponse(new FilePingResponse(request,item.getHashName(),request.getFileName(),item.verifyFile()));

                // verifyFile is called again for this log line, so the logged value comes from a
                // second check.
                Logger.log(fcsContext,"FilePing: " + request.getFileName() + ", " + request.getHashName() + " exist=" + item.verifyFile());
            }
            return fcsContext.getReceipt();
        }
        catch(Exception e) {
           // Every failure, including ticket parsing, is wrapped so that doPost reports it through
           // handleError.
           throw new FcsException(e);
        }
     }
     public JobReceipt doIt(FcsServlet servlet,String action, FcsContext fcsContext,HttpServletRequest request,HttpServletResponse response) throws FcsException 
     {
         // The failure page is stored before the ticket is parsed, so errors raised afterwards can
         // redirect to it.
         fcsContext.setErrorPage(FcsServlet.getParam(request,"failurePage",""));
         String param = FcsServlet.getParam(request,"jobTicket",null);

         return filePingInternal(fcsContext,param);
     }
}
