/*
 * Builds XML audit reports for business objects or connections chosen by physical id, keeping only
 * the history entries whose time falls inside an optional date window. mxMain reads its options
 * through the shared StdArgs instance, splits the ids and calls get. get queries every vault with
 * a matchlist where clause, filters each object's history by time and passes the entries that
 * remain to processObject, which renders one report per object. get returns the reports together
 * with the ids that produced them.
 */
package matrix.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;

public class GetObjectAudit
{
 /**
  * Fixed values written into the securitycontext and user attributes of every report header.
  */
 static String SC = "";
 static String user = "creator";
 
 /**
  * Created once when the class loads; the static block declares the five string options that
  * mxMain later reads by name.
  */
 protected static StdArgs argProc   = new StdArgs("GetObjectAudit",false, false);
 static 
 {
   argProc.addString(   "physicalids",        "PhysicalIDs",          true);
   argProc.addString(   "kind",        "Object Kind (bus/conn)",          true);
   argProc.addString(   "from",        "Audit From Date (default: EEE MMM dd, yyyy hh:mm:ss a z)",          false);
   argProc.addString(   "to",        "Audit To Date (default: EEE MMM dd, yyyy hh:mm:ss a z)",          false);
   argProc.addString(   "dateformat",        "Date Format (e.g. MM/dd/yyyy HH:mm:ss)",          false);
 }

 public static String mxMain(matrix.db.Context context, String[] args) throws Exception 
  {
      // getValue falls back to an empty string, so an omitted from, to or dateformat means no
      // lower bound, no upper bound or the default pattern in get.
      argProc.process(args);
      String physicalids = argProc.getValue("physicalids", "");
      String kind = argProc.getValue("kind", "");
      String dateformat = argProc.getValue("dateformat", "");
      String from = argProc.getValue("from", "");    
      String to = argProc.getValue("to", "");  
      
      // The ids are split on commas without trimming, so an input of "a, b" keeps the leading
      // space in " b".
      String[] idParts = physicalids.split(",");
      List<String> ids = new ArrayList<String>();
      
      for(String s: idParts) ids.add(s);
      
      List<List<String>> result = get(context, ids, kind, from, to, dateformat);
      // Only the reports list at index 0 is used here, and the reports are joined with no
      // separator.
      List<String> reports = result.get(0);
      
           StringBuffer output = new StringBuffer();
           {
             for (int i = 0; i < reports.size(); i++)
             {
               output.append(reports.get(i));
             }
           }
           return output.toString();
  }
 
 
 public static List<List<String>> get(Context context, List<String> physicalids, String kind, String startdate, String enddate, String dateformat) throws Exception
 {
      // One formatter parses the from and to arguments and every history time, so all of them must
      // follow the same pattern.
      SimpleDateFormat sdf = new SimpleDateFormat(dateformat.isEmpty() ? "EEE MMM dd, yyyy hh:mm:ss a z" : dateformat);

      long fromTime = 0;
      long toTime = Long.MAX_VALUE;
      
      if(!startdate.isEmpty()) fromTime = sdf.parse(startdate).getTime();
      if(!enddate.isEmpty()) toTime = sdf.parse(enddate).getTime();
    
      List<String> reports = new ArrayList();   /*xml list*/
      List<String> matchedIds = new ArrayList(); /*physicalid list*/
      
      // quotes are stripped so the ids cannot break out of the quoted matchlist
      StringBuffer physicalidbuffer = new StringBuffer();
      // Each id is followed by a comma; for example, the ids a and b give "a,b," inside the
      // matchlist, which uses ',' as its separator.
      for(int i = 0; i < physicalids.size(); i++) physicalidbuffer.append(physicalids.get(i).replace("'", "") + ",");
 
      {
         // kind is compared ignoring case; any value other than bus or conn runs no query, and the
         // result is two empty lists.
         if(kind.compareToIgnoreCase("bus") == 0)
         {
           Query bo = new Query();
           bo.setVaultPattern("*");
           bo.setWhereExpression("physicalid matchlist '" + physicalidbuffer + "' ','");
         
           try (QueryIterator queryIterator = bo.getIterator(context, StringList.asList("type", "physicalid", "cestamp", "history.xml", "history", "history.time"), (short) 5000))
           {
             while (queryIterator.hasNext() )
             {
               BusinessObjectWithSelect data = queryIterator.next();
               String o_physicalid = data.getSelectData("physicalid");
               String o_cestamp = data.getSelectData("cestamp");
               // The three history selects are read as parallel lists, so index i pairs the XML,
               // the raw text and the time of a single entry.
               StringList o_xml = data.getSelectHolder().getSelectDataList("history.xml");
               StringList o_data = data.getSelectHolder().getSelectDataList("history");
               StringList dates = data.getSelectHolder().getSelectDataList("history.time");
               String adminType = data.getSelectData("type");
               
               List<String> xmlInWindow = new ArrayList();   /*xml list*/
               List<String> rawInWindow = new ArrayList(); /*audit data*/
               
               if(dates != null)
               {
                 for(int i = 0; i < dates.size(); i++)
                 {
                   // The first six characters of each time string are dropped before parsing; a
                   // string that does not match the pattern throws out of get.
                   long o_date = sdf.parse(dates.get(i).substring(6)).getTime();
                   
                   if(o_date > fromTime && o_date < toTime)
                   {
                     xmlInWindow.add(o_xml.get(i));
                     rawInWindow.add(o_data.get(i));
                   }
                 }
               }
               
               // An object with no history inside the window gets no report and is not added to
               // matchedIds.
               if(xmlInWindow.size() > 0)
               {
                 matchedIds.add(o_physicalid);
                 reports.add(processObject(context, "businessObject", adminType, o_physicalid, o_cestamp, xmlInWindow, rawInWindow));
               }
             }
           }
         }
         else if(kind.compareToIgnoreCase("conn") == 0)
         {
           // Mirrors the bus branch, using a relationship query and writing "relationship" as the
           // element name.
           RelationshipQuery re = new RelationshipQuery();
           re.setVaultPattern("*");
           re.setWhereExpression("physicalid matchlist '" + physicalidbuffer + "' ','");
          
           try (RelationshipQueryIterator queryIterator = re.getIterator(context, StringList.asList("type", "physicalid", "cestamp", "history.xml", "history", "history.time"), (short) 5000))
           {
             while (queryIterator.hasNext() )
             {
               RelationshipWithSelect data = queryIterator.next();
               String o_physicalid = data.getSelectData("physicalid");
               String o_cestamp = data.getSelectData("cestamp");
               StringList o_xml = data.getSelectHolder().getSelectDataList("history.xml");
               StringList o_data = data.getSelectHolder().getSelectDataList("history");
               StringList dates = data.getSelectHolder().getSelectDataList("history.time");
               String adminType = data.getSelectData("type");
               
               List<String> xmlInWindow = new ArrayList();   /*xml list*/
               List<String> rawInWindow = new ArrayList(); /*audit data*/
               
               if(dates != null)
               {
                 for(int i = 0; i < dates.size(); i++)
                 {
                   long o_date = sdf.parse(dates.get(i).substring(6)).getTime();
                   
                   if(o_date > fromTime && o_date < toTime)
                   {
                     xmlInWindow.add(o_xml.get(i));
                     rawInWindow.add(o_data.get(i));
                   }
                 }
               }
               
               if(xmlInWindow.size() > 0)
               {
                 matchedIds.add(o_physicalid);
                 reports.add(processObject(context, "relationship", adminType, o_physicalid, o_cestamp, xmlInWindow, rawInWindow));
               }
             }
           }
         }
      }

      // Reports and matchedIds are filled together, so report i belongs to matched id i.
      List<List<String>> returndata = new ArrayList();

      returndata.add(reports);
      returndata.add(matchedIds);
      
      return returndata;
      
 }

 
 static String processObject(Context context, String prefix, String adminType, String physicalid, String cestamp, List<String> historyXml, List<String> rawHistory)  throws Exception
 {
   // The date attribute is the current time in milliseconds multiplied by 1000; the transaction
   // value is a new random UUID in upper case with the hyphens removed.
   String date = ""+System.currentTimeMillis()*1000;
   String tenant = context.getTenant();
   String transaction = java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();

   StringBuffer output = new StringBuffer();

   output.append("<report date=\"" +date+ "\"");
   output.append(" securitycontext=\"" +SC+ "\"");
   output.append(" tenant=\"" +tenant+ "\"");
   output.append(" transaction=\"" +transaction+ "\"");
   output.append(" user=\"" +user+ "\">\n");
   
   {
     output.append("<" + prefix + " action=\"add\">\n");
     output.append("<physicalid>" +physicalid+ "</physicalid>\n");
     output.append("<cestamp>" +cestamp+ "</cestamp>\n");
     output.append("<adminType>" +adminType+ "</adminType>\n");
     
     for(int i = 0; i < historyXml.size(); i++) 
     {
       // A creating flag, the matching raw history and a new uid are inserted just before each
       // entry's closing history tag; an entry without that exact tag is appended unchanged.
       String xml_data = historyXml.get(i).replace("</history>", "  <creating>FALSE</creating>\n" +
           "      <rawhistory>" +  rawHistory.get(i)  + "</rawhistory>\n" +
           "      <uid>" + java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase() + "</uid>\n" +
           "    </history>");
       
       output.append(xml_data);
     }
     
     output.append("</" + prefix + ">\n");
   }
   
   output.append("</report>\n");
   return output.toString();
 }
 
}
