package com.calnera.client.fcs;

import java.util.Map;

/**
 * Told about each file of a local checkout: its path once written, or its metadata (keys path,
 * filename, hashname) and the error when it failed.
 */
public interface LocalFileSource {
    void fileAvailable(String filePath);

    void fileError(Map<String, String> metaData, Exception e);
}
