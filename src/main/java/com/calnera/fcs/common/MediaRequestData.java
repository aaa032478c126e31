package com.calnera.fcs.common;

import com.calnera.jdl.bosLocationSt;

import java.util.ArrayList;

/**
 * The decoded arg of a media URL.
 */
public class MediaRequestData
{
    private static final String NOT_YET = "not yet: Storage jobs on file locations, media URLs and the FcsService API";

    public MediaRequestData(ArrayList list)
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static String refresh(String mediaUrl)
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public bosLocationSt getLocationInfo()
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public String getContextConnect()
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public String getHashName()
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public String getFileName()
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public Long getSize()
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public Long getTimeStamp()
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public Long getExpiration()
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public boolean getIsTimeStampMLC()
    {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
