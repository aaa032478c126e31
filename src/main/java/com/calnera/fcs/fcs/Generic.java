/*
 * Handles any action without a dedicated class. It copies every request parameter whose name does
 * not start with "__fcs__" into the context as user params, then passes the action and the
 * jobTicket parameter to FcsService.sendTicketInternal and returns its receipt.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Generic implements Dispatche
{

    public JobReceipt doIt(FcsServlet servlet,String action, FcsContext fcsContext, HttpServletRequest request, HttpServletResponse response) throws FcsException 
    {
        for(Enumeration e = request.getParameterNames();e.hasMoreElements() ;) {
            String name = (String)e.nextElement();
            // Parameters with the "__fcs__" prefix are skipped, so they are not added as user
            // params.
            if(name.startsWith("__fcs__")) continue;

            String[] values = request.getParameterValues(name);
            // One user param per value, so a=1&a=2 adds two entries named a.
            for(int i = 0;i<values.length;i++) {
                fcsContext.addUserParam(name,values[i]);
            }
        }
        String jobTicket = FcsServlet.getParam(request,"jobTicket",null);
        return FcsService.sendTicketInternal(action,fcsContext,jobTicket);
     }

}
