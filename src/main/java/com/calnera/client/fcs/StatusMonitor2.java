/*
 * FcsClient calls start once, then startFile and endFile around each file and updateStatus with
 * each copied block's byte count, then end.
 */
package com.calnera.client.fcs;

/**
 * Progress of a download by FcsClient.
 */
public interface StatusMonitor2 {
    void start(long totalBytes, int fileCount);

    void startFile(String fileName, long size);

    void endFile();

    void updateStatus(int bytes);

    void end();

    void debug(String msg);

    void info(String msg);

    void warn(String msg);
}
