package com.calnera.fcs.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A BufferedInputStream reading from a file; the encrypt flag is not used.
 */
public class FcsInputStream
extends
    BufferedInputStream
{
  // +-------------------------------------+
  // |                                     |
  // |               Constructor           |
  // |                                     |
  // +-------------------------------------+
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Open the file and a buffered input stream from the file
   * @param file - the file to be opened for read
   * @throws IOException - if the file cannot be opened
   */
  public FcsInputStream(File file, boolean encrypt) throws IOException
  {
    // The encrypt flag is ignored. The file is opened here, so a missing file fails at
    // construction.
    super(new FileInputStream(file));
  }
}
