package com.calnera.fcs.fcs;

/**
 * Marks an output stream of the file server.
 */
public interface FcsOutput
{
}
