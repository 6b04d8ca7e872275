/*
 * Encodes a Transaction as one Avro binary record on an OutputStream, using a schema parsed from a
 * file. As in AvroTransactionReader, the constructor keeps parallel arrays of names and
 * RobustAvroType converters for the fields whose type is supported. write passes each such
 * transaction value through cast into a GenericRecordBuilder, clears fields that have no value,
 * then builds the record and encodes it. The builder and the BinaryEncoder are mutable
 * per-instance state, so copy gives the copy a new builder and a null encoder.
 */
package com.brirodor.server.io.avro;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionOutputStreamWriter;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;

public class AvroTransactionWriter extends AbstractTransactionOutputStreamWriter {

  private final Schema mSchema;
  private final String[] mFieldNames;
  private final RobustAvroType[] mFieldTypes;
  private final DatumWriter<GenericRecord> mWriter;
  private final EncoderFactory mEncoderFactory;
  
  /**
   * Reused across writes; each write sets or clears every kept field, so no value survives from an
   * earlier transaction in those fields.
   */
  private GenericRecordBuilder mRecordBuilder;
  private BinaryEncoder mEncoder;

  public AvroTransactionWriter(String schemaFile) throws ConfigurationException {
    
    registerResource(new FileResource(schemaFile));

    try {
      mSchema = new Schema.Parser().parse(new File(schemaFile));
      
    } catch (IOException e) {
      throw new ConfigurationException("could not read Avro schema '" + schemaFile + "': " + SysTool.getMessageOrStackTrace(e));
      
    }
    
    // store meta data
    
    List<String> fieldNames = new ArrayList<String>();
    List<RobustAvroType> fieldTypes = new ArrayList<RobustAvroType>();
    
    for (Schema.Field field : mSchema.getFields()) {
      try {
        // get runs before either add, so a skipped field never leaves the name and type lists out
        // of step.
        RobustAvroType avroType = RobustAvroType.get(field.schema().getType());
        fieldNames.add(field.name());
        fieldTypes.add(avroType);
      
      } catch (IllegalArgumentException e) {
        // type not supported, skip field
      }
    }
    
    mFieldNames = fieldNames.toArray(new String[0]);
    mFieldTypes = fieldTypes.toArray(new RobustAvroType[0]);

    // initialize transaction writer
    
    mWriter = new GenericDatumWriter<GenericRecord>(mSchema);
    mRecordBuilder = new GenericRecordBuilder(mSchema);
    mRecordBuilder.build();
    mEncoderFactory = EncoderFactory.get();
  }
  
  @Override
  public AvroTransactionWriter copy() {

    AvroTransactionWriter copy = (AvroTransactionWriter)super.copy();
    
    // A fresh builder keeps the copy from writing field values into the original's builder.
    copy.mRecordBuilder = new GenericRecordBuilder(mSchema);
    copy.mEncoder = null;
    
    return copy;
  }
  
  @Override
  public void write(OutputStream os, Transaction transaction) throws DataFormatException, IOException {

    for (int iField = 0, fieldCount = mFieldNames.length; iField < fieldCount; ++iField) {
      
      String fieldName = mFieldNames[iField];
      Object value = transaction.getValue(fieldName);
      
      if (value != null) {
        
        try {
          // cast throws IllegalArgumentException for values it cannot convert; this becomes a
          // DataFormatException that names the field, the value and the target type.
          value = mFieldTypes[iField].cast(value);
          
        } catch (IllegalArgumentException e) {
          throw new DataFormatException("could not convert " + fieldName + " = '" + value + "' to " + mFieldTypes[iField]);
          
        }
        
        mRecordBuilder.set(fieldName, value);
      
      } else {
      
        // clear marks the field unset, so build falls back to the schema default for it.
        mRecordBuilder.clear(fieldName);
      
      }
    }
    
    GenericData.Record record = mRecordBuilder.build();
    // Reuses the previous encoder when there is one, bound to the stream given in this call.
    mEncoder = mEncoderFactory.binaryEncoder(os, mEncoder);
    mWriter.write(record, mEncoder);
    // The encoder from binaryEncoder buffers its output, so without flush the record's bytes might
    // not reach os before write returns.
    mEncoder.flush();
    
  }

}
