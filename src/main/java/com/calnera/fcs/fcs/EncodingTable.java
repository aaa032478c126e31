package com.calnera.fcs.fcs;

import java.util.Collections;
import java.util.List;

/**
 * Parallel lists: the charset names of the x-MxEncoding header and their Java encoding names.
 * Empty for now, so every name is used as is
 * (not yet: Check-in and check-out over HTTP: checkin, checkout, dynamicImage, mcsEmulation).
 */
public class EncodingTable
{
    public static final List<String> CHARACTER_SETS = Collections.emptyList();
    public static final List<String> JAVA_ENCODINGS = Collections.emptyList();
}
