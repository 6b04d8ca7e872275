package com.brirodor.server.provider.enrichmentlist;

import com.elsatra.common.SysTool;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListIOException;
import com.brirodor.shared.comparator.CompareUtils;
import com.brirodor.shared.csv.CsvWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Pairs a header with an enrichment list and, when a save file is given, a CSV writer that dumps
 * each record added to the list.
 */
public class EnrichmentListWrapper
{
  final String[] mHeader;
  final EnrichmentList mList;
  final File mSaveFile;

  private final CsvWriter mCsvWriter;


  EnrichmentListWrapper(String[] header, EnrichmentList list) throws EnrichmentListIOException
  {
    this(header, list, null);
  }

  EnrichmentListWrapper(String[] header, EnrichmentList list, File saveFile) throws EnrichmentListIOException
  {
    // The header must be sorted, but this is checked only when assertions are enabled.
    assert CompareUtils.isSorted(header);

    mHeader=header;
    mList=list;

    try
    {
      // The dump goes to the file returned by SysTool.getNextFreeFile, which may differ from
      // saveFile. mSaveFile keeps the file actually opened, so later messages and the delete in
      // terminate refer to it.
      mSaveFile=(saveFile==null? null : SysTool.getNextFreeFile(saveFile));
      mCsvWriter=(mSaveFile==null? null : new CsvWriter(new OutputStreamWriter(new FileOutputStream(mSaveFile), "UTF-8"), ',', '"', false));
    }
    catch(UnsupportedEncodingException e)
    {
      // UTF-8 is a standard charset every JVM supports, so this is not expected to happen.
      throw new RuntimeException(e);
    }
    catch(IOException e)
    {
      throw new EnrichmentListIOException("could not create file '"+saveFile+"': "+SysTool.getMessageOrStackTrace(e));
    }
  }

  /**
   * Returns the header of this enrichment list as an ordered string array.
   * @return the header of this enrichment list as an ordered string array
   */
  public String[] getHeader()
  {
    return mHeader;
  }

  /**
   * Writes the record consisting of the concatenation of the given keys and values to the dump file, if it is open,
   * otherwise does nothing.
   * @param keys the keys
   * @param values the values
   * @throws EnrichmentListIOException
   */
  void write(String[] keys, String[] values) throws EnrichmentListIOException
  {
    if(mCsvWriter!=null)
    {
      // Each record holds the keys first, then the values.
      final String[] record=SysTool.concatArrays(keys, values);
      try
      {
        mCsvWriter.writeLine(record);
      }
      catch(IOException e)
      {
        throw new EnrichmentListIOException("could not write record "+Arrays.toString(record)+"to '"+mSaveFile+"': "+SysTool.getMessageOrStackTrace(e));
      }
    }
  }

  /**
   * Closes the dump file, if is open, otherwise does nothing.
   * @throws EnrichmentListIOException
   */
  void close() throws EnrichmentListIOException
  {
    if(mCsvWriter!=null)
    {
      try
      {
        mCsvWriter.close();
      }
      catch(IOException e)
      {
        throw new EnrichmentListIOException("could not close '"+mSaveFile+"': "+SysTool.getMessageOrStackTrace(e));
      }
    }
  }

  /**
   * The writer is closed before the file is deleted. If close throws, the file is not deleted.
   */
  public void terminate() throws EnrichmentListIOException
  {
    close();
    if(mSaveFile!=null)
    {
      mSaveFile.delete();
    }
  }
}
