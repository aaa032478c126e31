package com.calnera.fcs.common;

public class FcsHardLinkJNITool {

	static {
		// The runtime system executes a class's static initializer when it
		// loads the class.
		System.loadLibrary("ENOFCSjni");
	}

	/**
	 * Callers treat any nonzero status as failure, and error_msg may come back empty.
	 */
	public static native int createHardLink(String referenceFile,
			String newLinkFile, StringBuffer error_msg);
}
