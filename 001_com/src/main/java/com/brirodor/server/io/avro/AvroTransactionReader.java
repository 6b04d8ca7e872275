/*
 * Reads one Avro binary record per read call, using a schema parsed from a file, and copies the
 * supported fields of that record into a Transaction. The constructor keeps parallel arrays of
 * field names and RobustAvroType converters, holding only the fields whose Avro type
 * RobustAvroType.get accepts. read decodes a GenericRecord and casts each non-null value before
 * setting it. The BinaryDecoder is kept between reads on one instance, so copy clears it and the
 * copy builds its own decoder.
 */
package com.brirodor.server.io.avro;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;

public class AvroTransactionReader extends AbstractTransactionReader {

  /**
   * Parallel to mFieldTypes: index i of both arrays describes the same field, in schema order with
   * unsupported fields left out.
   */
  private final String[] mFieldNames;
  private final RobustAvroType[] mFieldTypes;
  private final DatumReader<GenericRecord> mReader;
  private final DecoderFactory mDecoderFactory;
  
  /**
   * Null until the first read and again after copy; with null, DecoderFactory creates a new
   * decoder instead of reusing one.
   */
  private BinaryDecoder mDecoder;
  
  public AvroTransactionReader(String schemaFile) throws ConfigurationException {
    
    registerResource(new FileResource(schemaFile));
    
    Schema schema;
    try {
      schema = new Schema.Parser().parse(new File(schemaFile));
      
    } catch (IOException e) {
      throw new ConfigurationException("could not read Avro schema '" + schemaFile + "': " + SysTool.getMessageOrStackTrace(e));
      
    }
    
    // store meta data

    List<String> fieldNames = new ArrayList<String>();
    List<RobustAvroType> fieldTypes = new ArrayList<RobustAvroType>();
    
    for (Schema.Field field : schema.getFields()) {
      try {
        // get runs before either add, so an unsupported type throws before anything is stored and
        // both lists stay aligned.
        RobustAvroType avroType = RobustAvroType.get(field.schema().getType());
        fieldNames.add(field.name());
        fieldTypes.add(avroType);
      
      } catch (IllegalArgumentException e) {
        // type not supported, skip field
      }
    }
    
    mFieldNames = fieldNames.toArray(new String[0]);
    mFieldTypes = fieldTypes.toArray(new RobustAvroType[0]);

    // initialize transaction reader
    
    mReader = new GenericDatumReader<GenericRecord>(schema);
    mDecoderFactory = DecoderFactory.get();

    setCharset("ISO-8859-1");
  }
  
  @Override
  public AvroTransactionReader copy() {

    AvroTransactionReader copy = (AvroTransactionReader)super.copy();
    
    // Without this reset the copy would pass this instance's decoder to binaryDecoder and reuse
    // it.
    copy.mDecoder = null;
    
    return copy;
  }
  
  @Override
  public void read(InputStream is, Transaction transaction) throws DataFormatException, IOException {

    mDecoder = mDecoderFactory.binaryDecoder(is, mDecoder);
    // A null reuse argument makes Avro allocate a new GenericRecord for every read.
    GenericRecord record = mReader.read(null, mDecoder);
    
    for (int iField = 0, fieldCount = mFieldNames.length; iField < fieldCount; ++iField) {
      
      // look up by name, unsupported fields are skipped so indices may differ from the schema
      Object value = record.get(mFieldNames[iField]);
      
      // A null field value leaves the transaction's variable as it was; it is not cleared.
      if (value != null) {
        
        try {
          // cast throws IllegalArgumentException on values it cannot convert; this becomes a
          // DataFormatException that names the field, the value and the target type.
          value = mFieldTypes[iField].cast(value);
          
        } catch (IllegalArgumentException e) {
          throw new DataFormatException("could not convert " + mFieldNames[iField] + " = '" + value + "' to " + mFieldTypes[iField]);
          
        }
        
        transaction.set(mFieldNames[iField], value);
      }
      
    }
  }

}
