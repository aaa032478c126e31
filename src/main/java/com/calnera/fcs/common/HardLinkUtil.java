/*
 * Lazily creates one shared JNI-backed hard link factory on first request; synchronization keeps
 * concurrent first calls from creating two.
 */
package com.calnera.fcs.common;

public class HardLinkUtil {

	private static IHardLinkFactory _utilInstance = null;

	private static void _initHardLinkUtil() {
		_utilInstance = new JNIHardLinkFactory();
	}

	public synchronized static IHardLinkFactory getUtil() {
		if ( null == _utilInstance ) {
			_initHardLinkUtil();
		}
		return _utilInstance;
	}
}
