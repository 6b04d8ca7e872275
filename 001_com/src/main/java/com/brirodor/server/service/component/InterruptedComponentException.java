/*
 * Exception with an empty message whose mutable fields carry a record number and optional response
 * file and zip entry names. Catchers can fill these in with the setters after it is thrown. Both
 * names stay null unless they are set.
 */
package com.brirodor.server.service.component;

public class InterruptedComponentException extends ComponentException
{
  public InterruptedComponentException()
  {
    // Uses -1 as the record number when none is given.
    this(-1);
  }

  public InterruptedComponentException(final long recNo)
  {
    super("");

    mRecNo = recNo;
  }

  public long getRecNo()
  {
    return mRecNo;
  }

  public void setRecNo(final long recNo)
  {
    mRecNo = recNo;
  }

  public String getResponseFileName()
  {
    return mResponseFileName;
  }

  public void setResponseFileName(final String responseFileName)
  {
    mResponseFileName = responseFileName;
  }

  public String getResponseZipEntryName()
  {
    return mResponseZipEntryName;
  }

  public void setResponseZipEntryName(final String responseZipEntryName)
  {
    mResponseZipEntryName = responseZipEntryName;
  }

  private long mRecNo;
  private String mResponseFileName;
  private String mResponseZipEntryName;
}
