package com.calnera.fcs.fcs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is the base stream implementation to come into fcs.
 */
public class FcsInputStream extends BufferedInputStream implements FcsInput
{
    /**
     * Adds buffering to the incoming stream and marks it as FcsInput.
     */
    public FcsInputStream(InputStream s) throws java.io.IOException
    {
        super(s);
    }
}
