package com.calnera.fcs.common;

/**
 * HardLinkUtil.getUtil supplies the implementation, which is the JNI-backed factory.
 */
public interface IHardLinkFactory {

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
			throws Exception;
}
