package com.calnera.fcs.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A BufferedOutputStream writing to a file that counts the bytes written;
 * the encrypt flag is not used.
 */
public class FcsOutputStream
extends
    BufferedOutputStream
{
  /**
   * This counts bytes handed to the stream, including bytes still sitting in the buffer and not
   * yet on disk.
   */
  private long bytesWritten = 0;

  // +-------------------------------------+
  // |                                     |
  // |               Constructor           |
  // |                                     |
  // +-------------------------------------+
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Construct the file and a buffered output stream to the file
   * @param file - the file to be opened for write
   * @throws IOException - if the file cannot be opened
   */
  public FcsOutputStream(File file,boolean encrypt) throws IOException
  {
    // FileOutputStream replaces any existing content of the file.
    super(new FileOutputStream(file));
  }
  
  /**
   * @see java.io.BufferedOutputStream#write(int)
   */
  public synchronized void write(int b) throws IOException
  {
    super.write(b);
    bytesWritten++;
  }
  
  /**
   * @see BufferedOutputStream#write(byte[],int, int)
   */
  public synchronized void write(byte[] buffer, int offset, int len)
      throws IOException
  {
    super.write(buffer,offset,len);
    // The count grows only after super.write returns; if it throws, the count is unchanged.
    bytesWritten+=len;
  }
  
  /**
   * Returns the number of bytes written by this stream.
   * @return Returns the number of bytes written by this stream.
   */
  public long getNumBytes()
  {
    return bytesWritten;
  }
}
