package com.calnera.fcs.backend;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Resources;
import com.calnera.jdl.bosLocationSt;

import matrix.db.Context;
import matrix.db.TicketParam;

/**
 * Issues tickets for the file server. An application server builds a ticket with createTicket,
 * adds its requests (JobTicket.addRequest) and the locations they name (addLocation), and sends
 * ticket.getExportStr() as the jobTicket parameter of the action.
 */
public class CommonFunctions
{
    /**
     * A new ticket for the action, its mcs part filled from params. The context is not read;
     * callers pass null.
     */
    public static JobTicket createTicket(Context context, String action, TicketParam params)
        throws FcsException
    {
        JobTicket ticket = new JobTicket();
        ticket.setAction(action);
        if (params != null && !Resources.isNull(params.getContextConnect()))
        {
            ticket.getMCSInfo().setContextConnect(params.getContextConnect());
        }
        return ticket;
    }

    /**
     * Describes the location in the ticket, so that its requests can name it by
     * location.locationName. A name already in the ticket is kept as it is.
     */
    public static void addLocation(JobTicket ticket, bosLocationSt location) throws Exception
    {
        ticket.addLocation(location);
    }
}
