package com.calnera.fcs.fcs;

/**
 * Chooses how many parallel channels a multiCopy download of one file uses; more than 1 selects
 * ranged downloads.
 */
public interface ChannelNumberChooser
{
    public int getNumberOfChannel(String srcFileName, String destFormat, String destOid, long fileSize, String fdlUrl);
}
