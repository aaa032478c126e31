/*
 * Adapts the library FTP output stream to FcsOutput, writing through the given protocol's
 * connected client.
 */
package com.calnera.fcs.fcs;

public class FtpOutputStream     extends matrix.util.FtpOutputStream 
                                  implements FcsOutput
{
    public FtpOutputStream(FtpProtocol    protocol) {
        super(protocol.getClient());
    }
}
