package com.calnera.fcs.fcs;

/**
 * One channel for every file: ranged multi-channel downloads only when a configured chooser asks
 * for them.
 */
public class DefaultChannelNumberChooser implements ChannelNumberChooser
{
    public DefaultChannelNumberChooser() {
    }

    public int getNumberOfChannel(String srcFileName, String destFormat, String destOid, long fileSize, String fdlUrl) {
        return 1;
    }
}
