/*
 * Anonymizes an in-memory local variable cache into a second one. anonymize reads the settings
 * from the profile section named after the target and clears the target. It then walks every
 * source entry and either re-keys it with the encoded key or rewrites one field of its stored CSV
 * rows. Progress is logged at each whole-percent change, and the target is fully backed up at the
 * end. The encoder is terminated afterwards if it holds resources. Both providers must be memory
 * providers and the configured encoder a string encoder.
 */
package com.brirodor.server.tools.anonymizer;

import com.elsatra.profile.Profile;
import com.elsatra.terminatable.Terminatable;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.plugin.matrix.CsvMatrixParser;
import com.brirodor.server.plugin.matrix.MatrixParser;
import com.brirodor.server.plugin.matrix.MatrixParserException;
import com.brirodor.server.provider.localvar.LocalVarException;
import com.brirodor.server.provider.localvar.LocalVarProvider;
import com.brirodor.server.provider.localvar.memory.CacheObject;
import com.brirodor.server.provider.localvar.memory.LocalVarMemoryProvider;
import com.brirodor.server.tools.anonymizer.encoder.EncoderException;
import com.brirodor.server.tools.anonymizer.encoder.StringEncoder;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class anonymizes LocalVarMemory instances. Each backup elements of the source memory will be anonymized and backed up
 * in the target memory. Before the cache content will be written to the backup files, the target memory must be reset. Thus
 * parallel execution is not possible on the same target memory cache.
 */
public class LocalVarMemoryAnonymizer implements Anonymizer {

  private static final Logger LOG = Logger.getLogger(LocalVarMemoryAnonymizer.class);


  private final MatrixParser mMatrixParser = new CsvMatrixParser();


  // methods ---------------------------------------------------------------------------------------------------------
  @Override
  public void anonymize(final Profile profile, final LocalVarProvider source, final LocalVarProvider target) throws AnonymizerException {
    StringEncoder encoder = null;
    try {
      AnonymizerConfig config = new AnonymizerConfig(profile, target.getName());

      // A non-string encoder fails this cast; like every other unexpected exception it surfaces as
      // an AnonymizerException with the cause attached.
      encoder = (StringEncoder)config.getEncoder();


      LocalVarMemoryProvider memorySource = (LocalVarMemoryProvider)source;
      LocalVarMemoryProvider memoryTarget = (LocalVarMemoryProvider)target;

      Map<String, CacheObject> sourceCache = memorySource.getCache();
      // Clearing first ensures the target holds only entries produced by this run.
      memoryTarget.reset();

      int total = sourceCache.size();
      // Width of the formatted total, e.g. 1,234 gives 5, so the counters in every progress line
      // are padded to the same width.
      int digits = String.format("%,d", total).length();
      int counter = 0;
      int currentPercent = 0;

      for (Entry<String, CacheObject> entry : sourceCache.entrySet()) {
        switch (config.getTarget()) {
          case INDEX:
            anonymizeIndex(entry, encoder, memoryTarget);
            break;
          case FIELD:
            anonymizeField(entry, encoder, memoryTarget, memorySource, config.getFieldIndex());
            break;
        }

        // Integer percentage of entries done; e.g. with 250 entries, the third gives 300/250 = 1,
        // so one line is logged per percent step.
        byte percent = (byte)(++counter * 100 / total);
        if (percent != currentPercent) {
          LOG.log(LogCode.SRV_0000, String.format("    %," + digits + "d of %," + digits + "d elements, %3d%% anonymized", counter, total,
                                                  percent));
          currentPercent = percent;
        }
      }

      memoryTarget.fullBackup();
    }
    catch (ConfigurationException e) {
      throw new AnonymizerException("configuration error: " + e.getMessage());
    }
    catch (InterruptedException e) {
      throw new AnonymizerException("anonymization of LocalVarMemory interrupted");
    }
    catch (Exception e) {
      throw new AnonymizerException("error during anonymizing LocalVarMemory", e);
    }
    finally {
      // encoder is still null when configuration fails, so only an encoder that was actually
      // created is terminated.
      if (encoder != null && encoder instanceof Terminatable) {
        ((Terminatable)encoder).terminate();
      }
    }
  }

  private void anonymizeIndex(final Entry<String, CacheObject> entry, final StringEncoder encoder, final LocalVarMemoryProvider memoryTarget)
      throws EncoderException {
    // The same CacheObject instance is stored under the encoded key, so only the key changes.
    String newKey = encoder.encode(entry.getKey());
    memoryTarget.getCache().put(newKey, entry.getValue());
  }

  private void anonymizeField(final Entry<String, CacheObject> entry, final StringEncoder encoder, final LocalVarMemoryProvider memoryTarget,
                              final LocalVarMemoryProvider memorySource, final int fieldIndex) throws EncoderException, MatrixParserException,
                                                                                                      LocalVarException, InterruptedException {
    // Reads the value through the source provider and parses it as a CSV matrix of rows and
    // fields.
    String oldValue = memorySource.get(entry.getKey());
    List<List<String>> matrix = mMatrixParser.parse(oldValue);

    StringBuilder sb = new StringBuilder();
    for (List<String> array: matrix) {
      // Replaces the configured column in each row; a row with fewer fields throws and ends the
      // whole run.
      array.set(fieldIndex, encoder.encode(array.get(fieldIndex)).toString());
      for (String field : array) {
        sb.append(field).append(";");
      }
      // Rows are rejoined with ; between fields and | between rows, e.g. [[a,b],[c,d]] with index
      // 0 becomes E(a);b|E(c);d once the last | is dropped below.
      sb.replace(sb.length() - 1, sb.length(), "|");
    }
    sb.deleteCharAt(sb.length() - 1);

    memoryTarget.put(entry.getKey(), sb.toString());
  }

}
