/*
 * Wraps a stream so that only the bytes from offset through end, both inclusive, can be read. It
 * skips offset bytes at construction and then counts down a byte limit; once the limit reaches
 * zero, each read closes the stream and returns -1.
 */
package com.calnera.fcs.fcs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * <p>Title: RangeFilterInputStream</p>
 * <p>Description: This filter limits the number of bytes</p>
 */

public class RangeFilterInputStream extends FilterInputStream{
  private long limit = 0;

  protected RangeFilterInputStream(InputStream in, long offset, long end) {
    super(in);

    try {
      // Any IOException, including the EOFException raised when the stream is shorter than offset,
      // is rethrown as UncheckedIOException.
      in.skipNBytes(offset);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
        }

    // offset 10 and end 19 give a limit of 10 bytes.
    limit = end-offset + 1; // end is inclusive
    }


  public int read() throws IOException {

    if (limit<=0) {
      close();
      return -1; // end of stream
    } else limit--;

    return super.read();
      }

  public int read(byte []buffer) throws IOException {

    return read (buffer, 0, buffer.length);

    }

  public int read(byte []buffer, int offset, int len) throws IOException {

    if (limit<=0) {
      close();
      return -1; // end of stream
    }


    // When limit is larger than the int range, the caller's len is used as is; otherwise the read
    // is capped, so limit 5 with len 8192 reads at most 5 bytes.
    int nBytes = super.read (buffer, offset, (limit>Integer.MAX_VALUE)?
                             len: (int)Math.min(limit, (long)len) );

    if (nBytes>0) limit -= nBytes;
    return nBytes;

    }
  }
