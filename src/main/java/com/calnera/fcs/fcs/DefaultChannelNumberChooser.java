package com.calnera.fcs.fcs;

public class DefaultChannelNumberChooser implements ChannelNumberChooser
{
    public DefaultChannelNumberChooser() {
    }

    public int getNumberOfChannel(String srcFileName, String destFormat, String destOid, long fileSize, String fdlUrl) {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }
}
