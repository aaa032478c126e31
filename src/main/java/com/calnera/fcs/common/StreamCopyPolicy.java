package com.calnera.fcs.common;

/**
 * Two copy modes, single or multiple file; constants only.
 */
public enum StreamCopyPolicy {
    SingleFileCopy, MultipleFileCopy
}
