package com.calnera.fcs.common;

/**
 * Mutable holder pairing one copy policy with one compression policy.
 */
public final class StreamMngmtPolicy {
    public StreamCopyPolicy copyPolicy;
    public StreamCompressionPolicy zipPolicy;
}
