package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

/**
 * The FileCopyData object holds the information required for a file transfer
 * request to copy all files from the source location to the destination 
 * without saving anything in the vault
 */
public final class FileCopyData
  extends
    CheckinData
{
  /**
   * Both constructors set this. A parsed root with no filesMap child leaves it null.
   */
  protected final Element _filesMap;

  // +-------------------------------------+
  // |                                     |
  // |               constructor           |
  // |                                     |
  // +-------------------------------------+
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Create a new file copy data object for writing out the XML
   * @param srcLoc - the name of the source vault location where the files are
   * @param destLoc - this value has no effect - prgrammers may supply a value
   * or null here
   * @param locationName - the name of the destination location
   * @param storeName - the name of the destination store
   * @throws FcsException - thrown by the superclass constructor
   */
  public FileCopyData(String srcLoc, String destLoc, String locationName, String storeName)
      throws FcsException
  {
    // The superclass creates the root element that getRoot() returns below.
    super(locationName, storeName);

    Element root = getRoot();
    _filesMap = new Element("filesMap");
    root.addContent(_filesMap);

    // Only the source location is stored. destLoc never reaches the XML.
    MxXMLUtils.setElementValue(root,"srcLocation",srcLoc);
    // ignore destLoc -do not put it in the XML form
  }

  /**
   * Create a file copy data object from an input Element - this
   * will initialize the internal pointers to the Elements containing the 
   * multi upload information
   * @param root - the parsed element from the request stream
   */
  public FileCopyData(Element root)
  {
    super(root);
    _filesMap = getRoot().getChild("filesMap");
  }

  // +-------------------------------------+
  // |                                     |
  // |              addToFilesMap          |
  // |                                     |
  // +-------------------------------------+
  ///////////////////////////////////////////////////////////////////////////
  /**
   * This method adds a new file to be copied
   * @param fileName - the name of the file to be copied - this can be the fully 
   * qulified name but the actual copy will be using the ${id} "hashName" so it 
   * is only here for the sake of the end-user's info
   * @param hashName - the ID the file is stored under at the source location
   * @param length - the length of the file (-1 for unknown length)
   * @param businessObjectID - the ID of the business object to which this file
   * will be linked after copy.
   * @param businessObjectFormat - the format name for the business objectto be 
   * used if it doesnt exists
   */
  public void addToFilesMap(String fileName, 
                            String hashName,
                            long length,
                            String businessObjectID,
                            String businessObjectFormat,
                            String dbChecksum,
                            boolean dbchecksumwarnonly,
                            boolean dbchecksumenabled) 
  {
    // Each call adds one copyItem. Adding the same file twice gives two entries.
    Element file = new Element("copyItem");
    // The item is attached before its values are filled in, so it stays in the map even if a later
    // setter fails.
    _filesMap.addContent(file);
    setHashName(file,hashName);
    MxXMLUtils.setElementValue(file,"fileName", fileName );
    // A length of -1 for an unknown size is stored unchanged.
    MxXMLUtils.setElementValue(file,"size",length);
    MxXMLUtils.setElementValue(file,"boid",businessObjectID);
    MxXMLUtils.setElementValue(file,"format",businessObjectFormat);
    MxXMLUtils.setElementValue(file,"dbchecksum",dbChecksum);
    MxXMLUtils.setElementValue(file,"dbchecksumwarnonly", dbchecksumwarnonly); 
    MxXMLUtils.setElementValue(file,"dbChecksumEnabled", dbchecksumenabled);
    // Every item written here gets append=true. FileMapItemIterator reads it back into
    // FileMapItem.isAppend.
    MxXMLUtils.setElementValue(file,"append",true);
  }

  /**
   * The class is final, so this is the only version that runs.
   */
  protected void setHashName(Element file, String hashName)
  {
    MxXMLUtils.setElementValue(file,"hashName",hashName);
  }
    
  // +-------------------------------------+
  // |                                     |
  // |              getSrcLocationName     |
  // |                                     |
  // +-------------------------------------+
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Get the name for the source location where the files are located
   * @return the name for the source location where the files are located
   */
  public String getSrcLocationName()
  {
    return MxXMLUtils.getElementValue(getRoot(),"srcLocation");
  }

  // +-------------------------------------+
  // |                                     |
  // |             getRootTag()            |
  // |                                     |
  // +-------------------------------------+
  /**
   * Get the root tag for this type of XML
   * @return the string "multiCopy"
   */
  public String getRootTag()
  {
    // This tag names the XML root for this request type.
    return "multiCopy";
  }
}
