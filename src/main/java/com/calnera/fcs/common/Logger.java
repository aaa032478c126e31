package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import matrix.db.Context;
import matrix.util.StackTrace;

import org.slf4j.LoggerFactory;

/**
 * We should use a common log file for the different FCS components: all the
 * log messages should be directed to the category name "FCS" If the log level
 * is set to DEBUG for this category all the sub-category will be turned to DEBUG
 */

public class Logger
{

    /***
     * The name of the root logger used by FCS application
     */
    public static final String rootFCSLoggerName = "FCS";

    /***
     * Finest log level 
     */
    public static final int TRACE = 0;
    /***
     * Detailed tracing ("debug" mode)
     */
    public static final int DEBUG = 1;
    /***
     * General information (default("info" mode))
     */
    public static final int INFO = 2;
    /***
     * Only display/log warnings and errors
     */

    public static final int WARN = 3;
    /***
     * Only log errors
     */

    public static final int ERROR = 4;

    /***
     * Indicates if a warning related to the Logger has already been printed:
     *  We don't want to print the same warning too often
     */

    public static boolean loggerWarningPrinted = false;

    /**
	 * Are we in debug/trace/finest mode.
	 * @return boolean
	 */
    public static boolean isDebug()
    {
        // True when either the FCS slf4j logger has debug on or kernel debug is set.
        return LoggerFactory.getLogger(rootFCSLoggerName).isDebugEnabled() || Resources.isKernelDebug();
    }

    /**
	 * Logs something at the given level.
	 * @param message - Message to log
	 * @param level - Log level
	 */
    public static void log(String message, int level)
    {
        log(null, message, level);
    }

    /**
     * Logs something at DEBUG level for the given context.
     */
    public static void log(FcsContext context, String message)
    {
        log(context, message, DEBUG);
    }

    /**
	 * Logs something at DEBUG level.
	 * @param message - Message to log
	 */
    public static void log(String message)
    {
        log(null, message, DEBUG);
    }

    /**
 	 * Logs an exception: the message at ERROR level, the stack trace at DEBUG level.
	 * @param t
	 */
    public static void log(Throwable t)
    {
        // log the exception first...
        log(t.getClass() + ":" + t.getMessage(), ERROR);

        // finally dump the stack trace
        log(StackTrace.getStackTrace(t), DEBUG);
    }

    /**
     * Logs something at the given level for the given context.
     */
    public static void log(FcsContext context, String message, int level)
    {
        log("", context, message, level);
    }

    /**
     * Log a message
     *
     * @param category the category to log the message to
     * @param context The context under which we're working
     * @param message the message to log
     * @param level Log level
     */

    public static void log(String category, FcsContext context, String message, int level)
    {

        org.slf4j.Logger logger = null;
        String loggerCategory;

        if (Resources.isNull(category))
        {
            loggerCategory = rootFCSLoggerName;
        }
        else
        {
            // A category becomes a child of the root, e.g. "Store" logs to "FCS.Store", so
            // settings on "FCS" also cover it.
            loggerCategory = rootFCSLoggerName + "." + category;
        }

        try
        {

      		
			// Kernel trace gets every message at any level, before slf4j filtering and before any
			// ticket-based promotion.
			if(Resources.isKernelDebug())
			{
				kernelLog(level, loggerCategory + " : " + message);
			}
			
			logger = LoggerFactory.getLogger(loggerCategory);

            /* If the return value is null, there is an error with the Logger configuration */
            if (logger == null)
            {
                logBackUp(loggerCategory + " : " + message, level, null);
                return;
            }

            if (context != null)
            {

                JobTicket ticket = context.getTicket();

                // Only TRACE and DEBUG messages for a debug-flagged ticket are promoted. TRACE
                // becomes DEBUG if trace is off, then INFO if debug is off too, so the message is
                // still emitted.
                if (ticket != null && ticket.isDebug() && level < Logger.INFO)
                {

                    // Negative levels also pass the level < INFO test. They reach default and are
                    // logged at ERROR.
                    switch (level)
                    {
                        case Logger.TRACE:

                            /* Tagged as debug so trace if possible */
                            if (!logger.isTraceEnabled())
                            {
                                level = Logger.DEBUG;
                            }

                            // fall through

                        case Logger.DEBUG:

                            /* Tagged as debug so log as info if debug is off */
                            if (!logger.isDebugEnabled())
                            {
                                level = Logger.INFO;
                            }

                            break;

                        default:

                            logExact(logger, level, message);
                            return;
                    }
                }
            }

            logExact(logger, level, message);

        }
        catch (Throwable t)
        {
            // Any failure, including one from kernel logging, falls back to console output of the
            // same message.
            logBackUp(loggerCategory + " : " + message, level, t);
            return;
        }

    }
    
    /**
	 * Log a message to the Kernel with a prefix that matches the one used 
	 * by the Gateway 
     *
     * @param level Log level
     * @param message the message to log
     */

    private static void kernelLog(int level, String message)
	{		
		// Unknown levels are labelled ERROR, matching logExact.
		String className = " FCS";
		String kernelMessage = "";
		
		switch(level)
		{
			case Logger.TRACE :
				kernelMessage = " TRACE" + className + " -" + message;
				break;
			case Logger.DEBUG :
				kernelMessage = " DEBUG" + className + " -" + message;
				break;
			case Logger.INFO :
				kernelMessage = " INFO" + className + " -" + message;
				break;
			case Logger.WARN :
				kernelMessage = " WARN" + className + " -" + message;
				break;
			case Logger.ERROR :
				kernelMessage = " ERROR" + className + " -" + message;
				break;
			default :
				kernelMessage = " ERROR" + className + " -" + message;
				break;
		}
		
		try
		{
			// A new kernel Context is opened for every message. Failures go to stderr and never
			// reach the caller.
			String serverHost = Resources.get("ematrix.server.host", null);
			Context ctx = new Context(serverHost);
			ctx.printTrace("fcs", kernelMessage);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    private static void logExact(org.slf4j.Logger logger, int level, String message)
    {

        switch (level)
        {
            case Logger.TRACE:
                logger.trace(message);
                break;

            case Logger.DEBUG:
                logger.debug(message);
                break;

            case Logger.INFO:
                logger.info(message);
                break;

            case Logger.WARN:
                logger.warn(message);
                break;

            case Logger.ERROR:
                logger.error(message);
                break;

            default:
                logger.error(message);
                break;
        }

    }
    /**
     * Used when the Logger is not working properly
     */
    private static void logBackUp(String logMessage, int level, Throwable e)
    {
        
        // The header and stack trace print only on the first fallback. Later fallbacks print just
        // the message line.
        if (!loggerWarningPrinted)
        {
            System.err.println("Error when retrieving the Logger");
            loggerWarningPrinted = true;
            
            if (e != null)
            {
                e.printStackTrace();
            }
        }

        // Levels below INFO, including negative ones, are dropped in fallback mode.
        if (level < INFO)
        {
            return;
        }

        GregorianCalendar now = new GregorianCalendar();
        // The timestamp is in GMT as year-month-dayThour:minute:second.millis. Calendar months
        // start at 0, hence the +1.
        now.setTimeZone(TimeZone.getTimeZone("GMT"));

        String dateDisplay =
                String.valueOf(now.get(Calendar.YEAR)) + "-" + String.format("%02d", now.get(Calendar.MONTH) + 1) + "-"
                        + String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) + "T"
                        + String.format("%02d", now.get(Calendar.HOUR_OF_DAY)) + ":"
                        + String.format("%02d", now.get(Calendar.MINUTE)) + ":"
                        + String.format("%02d", now.get(Calendar.SECOND)) + "."
                        + String.format("%03d", now.get(Calendar.MILLISECOND)) + " (GMT)";

        // The thread is shown by its numeric id.
        String threadName = "t@" + Thread.currentThread().getId();

        switch (level)
        {
            case Logger.TRACE:
                System.out.println(dateDisplay + " " + threadName + " TRACE FCS -" + logMessage);
                break;

            case Logger.DEBUG:
                System.out.println(dateDisplay + " " + threadName + " DEBUG FCS -" + logMessage);
                break;

            case Logger.INFO:
                System.out.println(dateDisplay + " " + threadName + " INFO FCS -" + logMessage);
                break;

            case Logger.WARN:
                System.out.println(dateDisplay + " " + threadName + " WARN FCS -" + logMessage);
                break;

            case Logger.ERROR:
                System.out.println(dateDisplay + " " + threadName + " ERROR FCS -" + logMessage);
                break;

            default:
                System.out.println(dateDisplay + " " + threadName + " ERROR FCS -" + logMessage);
                break;

        }
    }

    /**
     * Logs a file delete at INFO level when delete logging is enabled,
     * the ticket is in debug mode or the general debug setting is on.
     */
    public static void logFileDelete(
        FcsContext context,
        String user,
        String storeId,
        String location,
        String fileName,
        String fileFormat,
        String hash,
        boolean success)
    {

        boolean isDebugMode = false;

        if (context != null)
        {

            JobTicket ticket = context.getTicket();

            if (ticket != null)
            {
                isDebugMode = ticket.isDebug();
            }
        }

        // Any of the three switches enables the entry. It is logged at INFO on the root logger
        // with no context.
        if (Resources.get("ematrix.fcs.log.delete", false) || isDebugMode || Resources.getDebug())
        {

            String message = "";

            if (success)
            {
                // A failed delete is recorded as a simulation.
                message = message + "action: file delete";
            }
            else
            {
                message = message + "action: file delete simulation";
            }

            if (null != user)
            {
                message = message + ", user: " + user;
            }
            else
            {
                // User, location and hash always appear, empty when null. Store, filename and
                // format are left out when null.
                message = message + ", user: ";
            }

            if (null != storeId)
            {
                message = message + ", store: " + storeId;
            }

            if (null != location)
            {
                message = message + ", location: " + location;
            }
            else
            {
                message = message + ", location: ";
            }

            if (null != fileName)
            {
                message = message + ", filename: " + fileName;
            }

            if (null != fileFormat)
            {
                message = message + ", format: " + fileFormat;
            }

            if (null != hash)
            {
                message = message + ", hashname: " + hash;
            }
            else
            {
                message = message + ", hashname: ";
            }

            Logger.log(message, Logger.INFO);
        }
    }
}
