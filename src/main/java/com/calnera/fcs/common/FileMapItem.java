package com.calnera.fcs.common;

/**
 * Container for an item in the multiple file copy files map
 */
public final class FileMapItem
{
  /**
   * Every field except _destHashName is fixed at construction. _destHashName is set only through
   * setDestHashName.
   */
  private boolean _append;
  private String _srcFileName;
  private String _srcHashName;
  private long _fileSize;
  private String _destOid;
  private String _destFormat;
  private String _destHashName;
  private String _dbCheckSum;
  private boolean _dbCheckSumWarnOnly;
  private boolean _dbCheckSumEnabled;

  public String getDestHashName()
  {
    return _destHashName;
  }

  public void setDestHashName(String destHashName)
  {
    _destHashName = destHashName;
  }

  /**
   * The append flag comes last here, although it is the first field; callers pass it in this
   * order.
   */
  public FileMapItem(String srcFileName,
                     String srcHashName,
                     long fileSize,
                     String destOid,
                     String destFormat,
                     String dbchecksum,
                     boolean dbchecksumwarnonly,
                     boolean dbchecksumenabled,
                     boolean append)
  {
    this._srcFileName = srcFileName;
    this._srcHashName = srcHashName;
    this._fileSize = fileSize;
    this._destOid = destOid;
    this._destFormat = destFormat;
    _append = append;
    _dbCheckSum = dbchecksum;
    _dbCheckSumWarnOnly = dbchecksumwarnonly;
    _dbCheckSumEnabled = dbchecksumenabled;
  }

  public String getSrcFileName()
  {
    return _srcFileName;
  }

  public String getSrcHashName()
  {
    return _srcHashName;
  }

  public String getDbChecksum()
  {
    return _dbCheckSum;
  }

  public boolean getDbCheckSumEnabled()
  {
    return _dbCheckSumEnabled;
  }

  public boolean getDbCheckSumWarnOnly()
  {
    return _dbCheckSumWarnOnly;
  }

  public long getFileSize()
  {
    return _fileSize;
  }

  public String getDestOid()
  {
    return _destOid;
  }

  public String getDestFormat()
  {
    return _destFormat;
  }

  public boolean isAppend()
  {
    return _append;
  }

  public String toString()
  {
    // The checksum fields and the destination hash name are left out of this text.
    StringBuffer retVal = new StringBuffer(30);
    retVal.append("File Map Item\n");
    retVal.append("src file name : " + _srcFileName + "\n");
    retVal.append("src hash name : " + _srcHashName + "\n");
    retVal.append("file size     : " + _fileSize + "\n");
    retVal.append("dest OID      : " + _destOid + "\n");
    retVal.append("dest format   : " + _destFormat + "\n");
    retVal.append("append   : " + _append + "\n");

    return retVal.toString();
  }
  
  /**
   * used to allow callers to pass FileMapItem into the internal
   * Checkin request
   * @param locationName - the name of the location to check in to
   * @param storeName the name of its store
   */
  public CheckinData getCheckinData(String locationName,String storeName)
  {
    // The returned object reads its format, object ID, file name and append flag from this item
    // each time they are asked for.
    return new MCopyCheckinData(this,locationName,storeName);
  }

  /**
   * The MCopyCheckinData  manages the Accessors required to provide
   * data to the Checkin internal request based on a FileMapItem.
   */
  class MCopyCheckinData extends CheckinData
  {
    FileMapItem _fMapItem;
    /**
     * Constructor
     * @param fMapItem
     * @param locationName - the name of the location to check in to
     * @param storeName - the name of its store
     */
    public MCopyCheckinData(FileMapItem fMapItem, String locationName, String storeName)
    {
      super(locationName,storeName);
      _fMapItem=fMapItem;
    }

    public String getFormat()
    {
      return _fMapItem.getDestFormat();
    }

    public String getBusinessObjectID()
    {
      return _fMapItem.getDestOid();
    }

    public long getVcIndex()
    {
      // The version index is always 0 for copied files.
      return 0;
    }

    public String getFileName()
    {
      return _fMapItem.getSrcFileName();
    }
    
    public boolean isAppend()
    {
      return _fMapItem.isAppend();
    }
    
  }
}
