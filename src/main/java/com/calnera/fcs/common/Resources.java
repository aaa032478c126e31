package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import com.calnera.jdl.bosLocationSt;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

/**
 * Settings and small utilities of the file server.
 *
 * A setting is read from the JVM system property of its name first, then from the web app's
 * context init-parameter of that name, then the caller's default is used. A null or empty value
 * counts as not set.
 */
public class Resources
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private static ServletContext _servletContext;

    /**
     * Offset between the pre-R215 time stamp and the current one: new = old + delta.
     * This server writes both stamps in epoch milliseconds, so the offset is 0.
     */
    private static final long R215_TIME_STAMP_DELTA = 0L;

    public static void setServletContext(ServletContext ctx)
    {
        _servletContext = ctx;
    }

    public static String get(String key, String dflt)
    {
        String value = System.getProperty(key);
        if (isNull(value) && _servletContext != null)
        {
            value = _servletContext.getInitParameter(key);
        }
        return isNull(value) ? dflt : value.trim();
    }

    /**
     * True only for "true", in any case.
     */
    public static boolean get(String key, boolean dflt)
    {
        String value = get(key, (String) null);
        return value == null ? dflt : Boolean.parseBoolean(value);
    }

    private static long getLong(String key, long dflt)
    {
        String value = get(key, (String) null);
        if (value == null)
        {
            return dflt;
        }
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            Logger.log("Bad number for " + key + ": " + value + ", using " + dflt, Logger.WARN);
            return dflt;
        }
    }

    /**
     * All settings: the context init-parameters, overridden by the system properties.
     */
    public static Properties getProperties()
    {
        Properties props = new Properties();
        if (_servletContext != null)
        {
            for (Enumeration<String> e = _servletContext.getInitParameterNames(); e.hasMoreElements();)
            {
                String name = e.nextElement();
                props.setProperty(name, _servletContext.getInitParameter(name));
            }
        }
        props.putAll(System.getProperties());
        return props;
    }

    public static boolean isNull(String s)
    {
        return s == null || s.equals("");
    }

    // +-------------------------------------+
    // Times and random values
    // +-------------------------------------+

    /**
     * Server clock in epoch milliseconds.
     */
    public static long getCurrTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * The server clock in the pre-R215 time stamp form: getCurrTime() - R215TimeStampDelta().
     */
    public static long getOldCurrTime()
    {
        return getCurrTime() - R215TimeStampDelta();
    }

    public static long R215TimeStampDelta()
    {
        return R215_TIME_STAMP_DELTA;
    }

    /**
     * A random id above 0: -1 means an unknown id and 0 an unchecked one.
     */
    public static long nextRand()
    {
        long value;
        do
        {
            value = RANDOM.nextLong() & Long.MAX_VALUE;
        }
        while (value == 0);
        return value;
    }

    public static void nextBytes(byte[] bytes)
    {
        RANDOM.nextBytes(bytes);
    }

    // +-------------------------------------+
    // Tickets
    // +-------------------------------------+

    /**
     * Seconds a ticket is accepted after it was issued.
     */
    public static int getMaxTicketAge()
    {
        return (int) getLong("ematrix.fcs.ticket.max_age", 600);
    }

    /**
     * Number of tickets processed between two clean-ups of the processed lists.
     */
    public static int getTicketCleanupCount()
    {
        return (int) getLong("ematrix.fcs.ticket.cleanup_count", 100);
    }

    public static boolean doExpirationCheck()
    {
        return get("ematrix.fcs.ticket.expiration_check", true);
    }

    public static boolean doReceiptUnicityCheck()
    {
        return get("ematrix.fcs.receipt.unicity_check", false);
    }

    /**
     * Optional key for the ticket encryption; null means the built-in key.
     */
    public static String getCustomKey()
    {
        return get("ematrix.fcs.custom_key", (String) null);
    }

    // +-------------------------------------+
    // Server behaviour
    // +-------------------------------------+

    /**
     * Milliseconds between the keep-alive new lines written during copy and multiCopy; 0 or less
     * writes none.
     */
    public static long getKeepAlivePeriod()
    {
        return getLong("ematrix.fcs.keep_alive_period", 0);
    }

    /**
     * Milliseconds between the keep-alive new lines written during checkin; 0 or less writes none.
     */
    public static long getCheckinKeepAlivePeriod()
    {
        return getLong("ematrix.fcs.checkin.keep_alive_period", 0);
    }

    /**
     * Bytes above which a copy within one location is made as a hard link; below 0 no hard links.
     */
    public static long getHardLinkThreshold()
    {
        return getLong("ematrix.fcs.hardlink_threshold", -1);
    }

    public static boolean getDebug()
    {
        return get("ematrix.fcs.debug", false);
    }

    /**
     * When true, every log message also goes to the kernel trace.
     */
    public static boolean isKernelDebug()
    {
        return get("ematrix.fcs.kernel_debug", false);
    }

    public static boolean getFtpDebug()
    {
        return get("ematrix.fcs.ftp.debug", false);
    }

    public static boolean isContentDispositionEnabledForImages()
    {
        return get("ematrix.fcs.media.content_disposition", false);
    }

    /**
     * Charset of multipart header and boundary lines.
     */
    public static String getEncoding()
    {
        return get("ematrix.fcs.encoding", "UTF-8");
    }

    /**
     * Class name of a custom ChannelNumberChooser, or null.
     */
    public static String getChannelNumberChooser()
    {
        return get("ematrix.fcs.channel_number_chooser", (String) null);
    }

    /**
     * Root of the per-request workspace directories.
     */
    public static String getWorkspaceRoot()
    {
        return get("ematrix.fcs.workspace",
                   System.getProperty("java.io.tmpdir") + File.separator + "fcs-workspace");
    }

    /**
     * The class named by the setting prefix + "." + name, else dflt (which may be null).
     */
    public static Class<?> findExtensionClass(String prefix, String name, Class<?> dflt)
        throws ClassNotFoundException
    {
        String className = get(prefix + "." + name, (String) null);
        if (className == null)
        {
            return dflt;
        }
        return Class.forName(className, true, Resources.class.getClassLoader());
    }

    /**
     * The tenant segment of new hash names: the ticket's tenant unless it is empty or global.
     */
    public static String getTenantPath(FcsContext ctx)
    {
        if (ctx == null || ctx.getTicket() == null)
        {
            return null;
        }
        String tenant = ctx.getTenant();
        if (isNull(tenant) || MCSInfo.GLOBAL_TENANT.equals(tenant))
        {
            return null;
        }
        return tenant;
    }

    /**
     * A location configured on this server: the resource bundle of that name (properties named
     * after the bosLocationSt fields), or null when there is none. Its location name is the
     * bundle name; without a pathName it stores in getLocalStoreDir().
     */
    public static bosLocationSt getLocalLocation(String name)
    {
        if (isNull(name))
        {
            return null;
        }
        ResourceBundle bundle;
        try
        {
            bundle = ResourceBundle.getBundle(name);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
        bosLocationSt loc = new bosLocationSt();
        loc.locationName = name;
        loc.storeName = bundleValue(bundle, "storeName", name);
        loc.protocol = bundleValue(bundle, "protocol", "file");
        loc.pathName = bundleValue(bundle, "pathName", getLocalStoreDir());
        loc.hostName = bundleValue(bundle, "hostName", "");
        loc.port = bundleValue(bundle, "port", "");
        loc.ftpUser = bundleValue(bundle, "ftpUser", "");
        loc.ftpPassword = bundleValue(bundle, "ftpPassword", "");
        loc.fcsURL = bundleValue(bundle, "fcsURL", "");
        loc.pathPrefix = bundleValue(bundle, "pathPrefix", "");
        loc.filterImplClass = bundleValue(bundle, "filterImplClass", "");
        loc.externalClassName = bundleValue(bundle, "externalClassName", "");
        loc.externalParams = bundleValue(bundle, "externalParams", "");
        loc.isExternal = Boolean.parseBoolean(bundleValue(bundle, "isExternal", "false"));
        return loc;
    }

    private static String bundleValue(ResourceBundle bundle, String key, String dflt)
    {
        String value = bundle.containsKey(key) ? bundle.getString(key).trim() : null;
        return isNull(value) ? dflt : value;
    }

    /**
     * Store directory of the locally configured locations that name no pathName.
     */
    public static String getLocalStoreDir()
    {
        return get("ematrix.fcs.local_store",
                   System.getProperty("java.io.tmpdir") + File.separator + "fcs-store");
    }

    // +-------------------------------------+
    // Small utilities
    // +-------------------------------------+

    /**
     * MIME type by file extension, or null when unknown.
     */
    public static String getMimeType(String fileName)
    {
        if (isNull(fileName))
        {
            return null;
        }
        return URLConnection.guessContentTypeFromName(fileName);
    }

    /**
     * URL-encodes in UTF-8; null gives "".
     */
    public static String encode(String s)
    {
        if (s == null)
        {
            return "";
        }
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static byte[] readFile(String path) throws IOException
    {
        return Files.readAllBytes(Paths.get(path));
    }

    public static void writeFile(String path, byte[] data) throws IOException
    {
        Files.write(Paths.get(path), data);
    }
}
