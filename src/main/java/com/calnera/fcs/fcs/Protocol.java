/*
 * Abstract base for storage back ends that create, open, read, write and remove files under a
 * location's directory. getProtocol picks a subclass from the location's protocol name, or
 * "external" when an external integration is set. Resources.findExtensionClass may replace the
 * default class from protoList, and the instance is built by reflection. create makes new random
 * hash names and asks the subclass, through createHashFile, to make the directory and an empty
 * file. On a name collision it tries a fresh name. Generated names have the form
 * prefix/tenant/xx/yy/name.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;

import matrix.db.Environment;

public abstract class Protocol {
  /**
   * Number of characters before the dot in a generated hash name.
   */
  private static final int FILE_NAME_LENGTH = 43;

  protected Location _info;

  protected String _dir;

  protected static final int MAX_ATTEMPTS = 100;

  /**
   * Default implementation for each protocol name; "ftp" and "ftps" share FtpProtocol.
   */
  private static final HashMap<String, Class<? extends Protocol>> protoList;
  static {
      protoList = new HashMap<String, Class<? extends Protocol>>();
      protoList.put("file", FileProtocol.class);
      protoList.put("ftp", FtpProtocol.class);
      protoList.put("ftps", FtpProtocol.class);
      protoList.put("external", ExternalProtocol.class);
  }
  protected final FcsContext _ctx;
  protected Protocol(FcsContext ctx, Location info) {
    _ctx = ctx;
    _info = info;
    // The directory is copied from the location once, at construction.
    _dir = info.getPath();
  }

  public static Protocol getProtocol(FcsContext context, Location info) throws FcsException {
    try {
      String type;
      if (info.getExternalIntegration() != null) {
        type = "external";
      } else {
        type = info.getProtocol();
      }
      Class<?> ext = Resources
        .findExtensionClass("ematrix.fcs.protocol", type, protoList.get(type));
      // A null type or a name with no class, default or extension, ends in "Unknown protocol".
      if (type == null || ext == null) {
        throw new FcsException("Unknown protocol: " + type);
      }
      Class<? extends Protocol> cls = ext.asSubclass(Protocol.class);
      // The class must have a public constructor taking (FcsContext, Location), since
      // getConstructor finds only public ones.
      Constructor<? extends Protocol> cstr =
        cls.getConstructor(new Class[] { FcsContext.class, Location.class });
      return cstr.newInstance(new Object[] { context, info });
    } catch (InvocationTargetException e) {
      // An exception thrown inside the subclass constructor is unwrapped: an FcsException passes
      // through unchanged, and anything else is wrapped.
      Throwable cause = e.getTargetException();
      if (cause instanceof FcsException) {
        throw (FcsException) cause;
      } else {
        throw new FcsException(cause);
      }
    } catch (Exception ex) {
      throw new FcsException(ex);
    }
  }

  protected abstract boolean exists(String name) throws FcsException;

  public abstract void closeProtocol() throws FcsException;

  // Return the number of bytes in the file.
  public abstract long size(String fileName) throws FcsException;

  protected abstract boolean checkAndCreateDir(String dirName)
    throws FcsException;

  protected abstract boolean supportHardLink();

  protected abstract String createHardLink(String hashFileName, String linkFileName)
    throws FcsException;

  protected abstract void createNew(String name) throws FcsException;

  public abstract void closeFile() throws FcsException;

  public abstract OutputStream getOutputStream() throws FcsException;

  public abstract InputStream getInputStream() throws FcsException;

  public abstract void remove(String fileName) throws FcsException;

  public abstract void open(String fileName) throws FcsException;

  /**
   * Returns false when the parent directory cannot be checked or created, or when the file already
   * exists, so create can try another name; returns true only after createNew.
   */
  public boolean createHashFile(String hashName) throws FcsException {
    try {
      // Create the directory if it does not exist
      File file;
      // In the non-Java branch slashes become backslashes, so File.getParent splits on the Windows
      // separator; the parent is turned back into forward slashes before use.
      if (Environment.isJava()) {
        file = new File(hashName);
      } else {
        // Windows
        file = new File(hashName.replace('/', '\\'));
      }
      String parentName = file.getParent().replace('\\', '/');
      if (!checkAndCreateDir(parentName)) {
        //  Checking or creating the directory fails
        return false;
      }

      if (exists(hashName)) {
        return false;
      }

      // Create the initial hashfile
      createNew(hashName);
      return true;
    } catch (Exception ex2) {
      if (ex2 instanceof FcsException) {
        throw (FcsException) ex2;
      } else {
        throw new FcsException(ex2);
      }
    }
  }

  public String create(String suffix) throws FcsException {
    try {
      int attempt = 0;
      // attempt is tested after each try and goes from 0 to 100, so up to 101 names are tried
      // before the FcsException.
      do {
        String hashName = getNewName(suffix);
        if (createHashFile(hashName)) {
          return hashName;
        }
      } while (attempt++ < MAX_ATTEMPTS);
      throw new FcsException("unable to create a new file");
    } catch (Exception e) {
      if (e instanceof FcsException) {
        throw (FcsException) e;
      }
      throw new FcsException(e);
    }
  }

  /**
   * Worked numbers: encodedLength is 43 + 3 = 46 and 46 % 4 = 2, so leftoverBytes is 1 and
   * randomByteCount is 2 + (3 * 11 + 1) = 36. The first 2 bytes give the hex digits and the other
   * 34 are Mime64-encoded.
   */
  private String getRawName() throws IOException {
    /**
     * The hash name has FILE_NAME_LENGTH characters, a dot and a
     * 3 character extension; it starts with 4 hex digits followed by
     * Mime64 digits.
     */
    final String REQUISITE_MIME_64_CHARS = "hhh";
    final int requisite = FILE_NAME_LENGTH;
    final int encodedLength = requisite + REQUISITE_MIME_64_CHARS.length();
    final int residue = encodedLength % 4;
    int leftoverBytes = (residue == 1) ? 1 : (residue == 2) ? 1
        : (residue == 3) ? 2 : 0;
    // random number of bytes = 2 + number of bytes represented by the
    // Mime64 encoding
    int randomByteCount = 2 + (3 * (encodedLength / 4) + leftoverBytes);
    byte[] randomBytes = new byte[randomByteCount];

    
    // lock is static, so calls to Resources.nextBytes are serialized across all Protocol
    // instances.
    synchronized (lock) {
      Resources.nextBytes(randomBytes);
    }

    byte[] theRest = new byte[randomBytes.length - 2];
    System.arraycopy(randomBytes, 2, theRest, 0, randomBytes.length - 2);
    // The first two bytes give a value from 0 to 65535, padded to 4 hex digits; for bytes 0x01 and
    // 0x0A, 266 gives "10a", padded to "010a".
    String hex = Integer.toHexString((randomBytes[0] & 0xff) * 256
        + (randomBytes[1] & 0xff));
    String hexStr = (hex.length() >= 4) ? hex : "0000"
        .substring(hex.length()) + hex;
    String hexAndMime64Str = hexStr + Mime64.encode(theRest);
    String name = hexAndMime64Str.substring(0, requisite) + "."
        + hexAndMime64Str.substring(requisite, encodedLength);
    // Lowercasing, and replacing '/' with '_' and '+' with '-', keeps Mime64 characters from
    // acting as path separators.
    return name.toLowerCase(Locale.ENGLISH).replace('/', '_')
        .replace('+', '-');
  }

  /**
   * For prefix "p", tenant "t" and raw name "ab12…", the result is "p/t/ab/12/ab12…"; prefix and
   * tenant are left out when Resources.isNull is true for them.
   */
  protected String getNewName(String fileName) throws IOException {
    StringBuffer buf = new StringBuffer();
    if (!Resources.isNull(_info.getPrefix()))
      buf.append(_info.getPrefix() + "/");
    String tenant = Resources.getTenantPath(_ctx);
    if (!Resources.isNull(tenant))
      buf.append(tenant + "/");
    String hashName = getRawName();
    buf
        .append(hashName.substring(0, 2) + '/' + hashName.substring(2, 4) + '/' + hashName);
    return buf.toString();
      }

  private static Object lock = new Object();
}
