/*
 * Walks the copyItem children of a FileCopyData's filesMap element and turns each one into a
 * FileMapItem. The constructor takes one iterator over those children, and hasNext, next and
 * remove all work through that same iterator, so calls must follow the usual order of hasNext
 * before next and next before remove.
 */
package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

import java.util.Iterator;

/**
 * iterate over Elements in the files map and package them into
 * FileMapItem objects
 */
public final class FileMapItemIterator
{
  Element _filesMap;
  Iterator<Element> _copyItemsListIter;

  public FileMapItemIterator(FileCopyData fCData)
  {
    // A null data object or a missing filesMap leaves _copyItemsListIter null, which hasNext
    // reports as false.
    if (null != fCData)
    {
      _filesMap = fCData.getRoot().getChild("filesMap");
      if (null != _filesMap)
      {
        _copyItemsListIter
            = _filesMap.getChildren("copyItem").iterator();
      }
    }
  }

  public boolean hasNext()
  {
    if (null == _copyItemsListIter)
      return false;

    return _copyItemsListIter.hasNext();
  }

  public FileMapItem next()
  {
    // With a null iterator this line throws a NullPointerException, so callers must ask hasNext
    // first.
    Element copyItem = _copyItemsListIter.next();
    if (null == copyItem)
      return null;

    String sourceFileName = MxXMLUtils.getElementValue(copyItem,"fileName");
    long fileSize = MxXMLUtils.getElementValueLong(copyItem,"size");
    String destOid = MxXMLUtils.getElementValue(copyItem,"boid");
    String destFormat = MxXMLUtils.getElementValue(copyItem,"format");
    // These element names are the ones FileCopyData.addToFilesMap writes, so the copied item's
    // hashName comes back as the source hash name.
    String srcHashName = MxXMLUtils.getElementValue(copyItem,"hashName");
    boolean append = MxXMLUtils.getElementValueBoolean(copyItem, "append");
    String dbchecksum= MxXMLUtils.getElementValue(copyItem, "dbchecksum");
    boolean dbchecksumwarnonly = MxXMLUtils.getElementValueBoolean(copyItem, "dbchecksumwarnonly");
    boolean dbchecksumenabled = MxXMLUtils.getElementValueBoolean(copyItem, "dbChecksumEnabled");
    return new FileMapItem(sourceFileName,
                           srcHashName,
                           fileSize,
                           destOid,
                           destFormat,
                           dbchecksum,
                           dbchecksumwarnonly,
                           dbchecksumenabled,
                           append);
  }

  public void remove()
  {
    _copyItemsListIter.remove();
  }
}
