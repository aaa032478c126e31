package com.calnera.fcs.common;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.jdl.bosLocationSt;
import com.calnera.util.MxXMLUtils;
import com.calnera.util.Security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

import matrix.db.TicketParam;

/**
 * The decoded arg of a media URL.
 *
 * The arg is an ArrayList of, in this order: the location (bosLocationSt), the application
 * server's context connect string (String), the hash name (String), the file name (String), the
 * size in bytes (Long), the time stamp of issue in ms (Long), the lifetime in ms (Long) and
 * whether the time stamp is the application server's (Boolean). On the wire it is Java-serialized,
 * zlib-deflated, encrypted with Security.encrypt, Mime64-encoded and URL-encoded:
 * .../servlet/fcs/media?arg=...
 */
public class MediaRequestData
{
    private static final String ARG = "arg=";

    private final ArrayList _list;

    public MediaRequestData(ArrayList list)
    {
        _list = list;
    }

    /**
     * The same media URL with its time stamp set to now, in the clock of its application server.
     */
    public static String refresh(String mediaUrl) throws Exception
    {
        int start = mediaUrl.indexOf('?' + ARG);
        if (start < 0)
        {
            start = mediaUrl.indexOf('&' + ARG);
        }
        if (start < 0)
        {
            throw new FcsException("No arg in the media URL " + mediaUrl);
        }
        start += 1 + ARG.length();
        int end = mediaUrl.indexOf('&', start);
        if (end < 0)
        {
            end = mediaUrl.length();
        }
        String arg = URLDecoder.decode(mediaUrl.substring(start, end), StandardCharsets.UTF_8);
        byte[] serialized = MxXMLUtils.inflateToByteArray(Security.deCrypt(Mime64.decode(arg)));
        ArrayList list = (ArrayList) new ObjectInputStream(new ByteArrayInputStream(serialized)).readObject();
        MediaRequestData data = new MediaRequestData(list);

        // the time difference of the URL's application server, as Media checks the URL against it
        FcsContext ctx = new FcsContext();
        try
        {
            ctx.setTicket(CommonFunctions.createTicket(null, "media", new TicketParam(data.getContextConnect())));
            list.set(5, Long.valueOf(Resources.getCurrTime() - Kiosk.getTimeDiff(ctx)));
        }
        finally
        {
            ctx.dispose();
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes)))
        {
            out.writeObject(list);
        }
        String newArg = Mime64.encode(Security.encrypt(bytes.toByteArray()));
        return mediaUrl.substring(0, start) + URLEncoder.encode(newArg, StandardCharsets.UTF_8) + mediaUrl.substring(end);
    }

    public bosLocationSt getLocationInfo()
    {
        return (bosLocationSt) _list.get(0);
    }

    public String getContextConnect()
    {
        return (String) _list.get(1);
    }

    public String getHashName()
    {
        return (String) _list.get(2);
    }

    public String getFileName()
    {
        return (String) _list.get(3);
    }

    public Long getSize()
    {
        return (Long) _list.get(4);
    }

    public Long getTimeStamp()
    {
        return (Long) _list.get(5);
    }

    public Long getExpiration()
    {
        return (Long) _list.get(6);
    }

    public boolean getIsTimeStampMLC()
    {
        return ((Boolean) _list.get(7)).booleanValue();
    }
}
