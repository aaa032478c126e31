package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;

public class About
{
    public About() {
    }

    public JobReceipt doIt(FcsContext context) throws FcsException {
        throw new UnsupportedOperationException("not yet: Storage jobs on file locations, media URLs and the FcsService API");
    }
}
