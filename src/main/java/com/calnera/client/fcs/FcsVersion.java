package com.calnera.client.fcs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version string of the form FCS_&lt;major&gt;.fcs_&lt;minor&gt;.R&lt;release&gt;, for example
 * FCS_1.fcs_7.R215. Comparisons use the major and minor numbers; the release is a label.
 */
public class FcsVersion {
    private static final Pattern FORMAT = Pattern.compile("FCS_(\\d+)\\.fcs_(\\d+)\\.R(\\d+)");

    /** This server's version, one minor release after FCS_1.fcs_7.R215. */
    private static final String CURRENT = "FCS_1.fcs_8.R216";

    /** Version assumed for a peer, ticket or receipt that names none. */
    private static final String PRE = "FCS_1.fcs_7.R215";

    private final String _version;
    private final int _major;
    private final int _minor;

    /**
     * Throws IllegalArgumentException for a null string or one not in the format above.
     */
    public FcsVersion(final String version) {
        final Matcher m = version == null ? null : FORMAT.matcher(version.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Invalid FCS version: " + version);
        }
        _version = version.trim();
        _major = Integer.parseInt(m.group(1));
        _minor = Integer.parseInt(m.group(2));
    }

    public String getVersionString() {
        return _version;
    }

    public static String getCurrentVersionString() {
        return CURRENT;
    }

    public static FcsVersion getCurrentVersion() {
        return new FcsVersion(CURRENT);
    }

    public static String getPreVersionString() {
        return PRE;
    }

    /** Difference of the major numbers, a minus b: above 0 when a is newer. */
    public static int compareMajorTo(final FcsVersion a, final FcsVersion b) {
        return a._major - b._major;
    }

    /** Difference of the minor numbers, a minus b: above 0 when a is newer. */
    public static int compareMinorTo(final FcsVersion a, final FcsVersion b) {
        return a._minor - b._minor;
    }
}
