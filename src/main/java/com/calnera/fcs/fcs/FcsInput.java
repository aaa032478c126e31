package com.calnera.fcs.fcs;

/**
 * Marks an input stream of the file server.
 */
public interface FcsInput
{
}
