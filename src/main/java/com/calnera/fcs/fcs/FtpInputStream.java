/*
 * Adapts the library FTP input stream to FcsInput, reading through the given protocol's connected
 * client.
 */
package com.calnera.fcs.fcs;

public class FtpInputStream     extends matrix.util.FtpInputStream 
                                implements FcsInput
{
    public FtpInputStream(FtpProtocol protocol)
    {
        super(protocol.getClient());
    }
}
