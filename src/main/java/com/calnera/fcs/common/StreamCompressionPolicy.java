package com.calnera.fcs.common;

/**
 * Three compression choices for streams; the constants carry no behavior.
 */
public enum StreamCompressionPolicy {
    FileExtension, ForceZIP, ForceNOZIP
}
