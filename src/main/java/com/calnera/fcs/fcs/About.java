package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.Agent;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobBase;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.RequestResponse;
import com.calnera.util.MxXMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * The state of this server as a receipt with one response:
 * version, ticketCount (tickets processed since start) and one agent element per application
 * server, named by its id, with an item element per value that Agent.about() reports.
 */
public class About
{
    public About() {
    }

    public JobReceipt doIt(FcsContext context) throws FcsException {
        final JobReceipt receipt = new JobReceipt(new JobTicket(), context);
        final RequestResponse response = new RequestResponse();
        final Element root = response.getRoot();
        MxXMLUtils.setElementValue(root, "version", FcsVersion.getCurrentVersionString());
        MxXMLUtils.setElementValue(root, "ticketCount", JobTicket.getTotalCount());
        final HashMap<String, Agent> agents = JobBase.getAgents();
        synchronized (agents) {
            for (Map.Entry<String, Agent> agent : agents.entrySet()) {
                final Element agentElement = new Element("agent");
                agentElement.setAttribute("name", agent.getKey());
                for (Map.Entry<String, String> value : agent.getValue().about().entrySet()) {
                    final Element item = new Element("item");
                    item.setAttribute("name", value.getKey());
                    item.setText(value.getValue() == null ? "" : value.getValue());
                    agentElement.addContent(item);
                }
                root.addContent(agentElement);
            }
        }
        receipt.addResponse(response);
        return receipt;
    }
}
