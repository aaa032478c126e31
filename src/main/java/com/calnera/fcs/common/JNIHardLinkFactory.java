package com.calnera.fcs.common;

class JNIHardLinkFactory implements IHardLinkFactory {
	JNIHardLinkFactory() {
	}

	/**
	 * Create the specified new hardlink for the reference file.
	 *
	 * @param referenceFile
	 *            The absolute path to the reference file for the new link.
	 * @param newLinkFile
	 *            The absolute path to the new link file name.
	 * @throws Exception
	 */
	public void createLink(String referenceFile, String newLinkFile)
			throws Exception {
		// No I18N for the exception messages.
		StringBuffer error_msg = new StringBuffer(15);
		// Only the returned status decides success; error_msg is used just for the exception text.
		int status = FcsHardLinkJNITool.createHardLink(referenceFile,
				newLinkFile, error_msg);
		if (status != 0) {
			// The native side may fail without writing a message, so a fallback keeps the
			// exception text non-blank.
			if (error_msg.length() == 0) {
				error_msg.append("unknow hardlink creation error");
			}
			throw new FcsException("FcsHardLinkJNITool: "
					+ error_msg.toString());
		}
	}
}
