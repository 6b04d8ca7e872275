/*
 * Scans the entry records of a LocalVarMemoryProvider backup directory and logs size and
 * compression statistics. It first checks that lvmCache.idx, lvmCache.dat and lvmCache.xml are
 * present together and that the XML Version is at least the current one. It then reads index
 * records one after another until end of file, optionally reading each entry's packed bytes from
 * the data file in the same order. Each record can be exported as a pipe-separated line to a plain
 * or zipped output file. Totals, average, minimum, maximum and compression ratio are logged once
 * reading ends.
 */
package com.brirodor.server.tools;

import com.elsatra.common.MemorySize;
import com.elsatra.common.SysTool;
import com.brirodor.server.provider.localvar.memory.LocalVarMemoryProvider;
import com.brirodor.server.provider.localvar.memory.LocalVarMemoryUtils;
import com.brirodor.server.tools.core.ToolUtils;
import com.brirodor.shared.compression.CompressionAlgorithm;
import com.brirodor.shared.compression.Compressor;
import com.brirodor.shared.compression.CompressorException;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.io.LengthInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LocalVarMemoryScanner extends AbstractTool
{
	public static void main(String... args)
	{
		main(LocalVarMemoryScanner.class, args);
	}

	@Override
	protected void execute(String[] args) throws ConfigurationException, ExecutionException
	{
		if (args == null || args.length < 1)
			throw new ConfigurationException("missing parameters");

		File backupDir = new File(args[0]);

		// Relative path, so the log lands in the working directory; it only receives lines for
		// entries whose data could not be uncompressed.
		File logOutFile = new File("lvmCache.log");
		File outFile = (args.length > 1) ? new File(args[1]) : null;
		boolean exportData = (args.length > 2) ? args[2].equalsIgnoreCase("ExportData") : false;
		
		File xmlFile = new File(backupDir, "lvmCache.xml");
		File indexFile = new File(backupDir, "lvmCache.idx");
		File dataFile = new File(backupDir, "lvmCache.dat");
		
		// These checks accept either no index and no data file (an empty provider) or all three
		// files; every other combination is a configuration error.
		if (indexFile.exists() && !dataFile.exists())
			throw new ConfigurationException("found '" + indexFile + "' but not '" + dataFile + "'");
		
		if (dataFile.exists() && !indexFile.exists())
			throw new ConfigurationException("found '" + dataFile + "' but not '" + indexFile + "'");

		if (indexFile.exists() && !xmlFile.exists())
			throw new ConfigurationException("found '" + indexFile + "' and '" + dataFile + "' but not '" + xmlFile + "'");
		
		if (!indexFile.exists())
		{
			logInfo("empty LocalVarMemoryProvider: no lvmCache.idx and no lvmCache.dat");
			return;
		}
			
		// read storage properties
		Properties properties = new Properties();
		try 
		{
			InputStream is = new BufferedInputStream(new FileInputStream(xmlFile));
			try {
				properties.loadFromXML(is);
			} finally {
				is.close();
			}
		} 
		catch (IOException e) {
			throw new ConfigurationException("failed to load properties file '" + xmlFile + "': " + SysTool.getMessageOrStackTrace(e));
		}

		int version;
		try {
			// A missing Version gives null here, which parseInt rejects with
			// NumberFormatException, so it is reported the same way as a non-numeric value.
			version = Integer.parseInt(properties.getProperty("Version"));
		}
		catch (NumberFormatException e) {
			throw new ConfigurationException("invalid " + xmlFile + ": invalid XML value: Version = " + properties.getProperty("Version"));
		}
		
		// Newer versions are accepted as well; only older ones are refused.
		if (version >= LocalVarMemoryProvider.LVM_VERSION)
		{
			logInfo("properties file '" + xmlFile + "' loaded");
		}
		else
		{
			throw new ConfigurationException("invalid " + xmlFile + ": invalid XML value: Version = " + version + " is outdated (current version = " + LocalVarMemoryProvider.LVM_VERSION + ")");
		}
		
		int entryCount = 0;
		long unpackedTotal = 0, packedTotal = 0;
		// Starts at Integer.MAX_VALUE so the first entry's size always replaces it.
		int minSize = Integer.MAX_VALUE;
		int maxSize = 0;
		
		// start reading
		PrintWriter logWriter = null;
		PrintWriter exportWriter = null;
		try
		{
			logWriter = new PrintWriter(new BufferedOutputStream(new FileOutputStream(logOutFile)));
		
			if (outFile != null)
			{
				OutputStream out = new FileOutputStream(outFile);
				try 
				{
					String outFileName =  outFile.getName();
					if (outFileName.endsWith(".zip"))
					{
						// The single entry is named after the output file without ".zip", e.g.
						// "export.csv.zip" holds "export.csv".
						out = new ZipOutputStream(out);
						((ZipOutputStream) out).putNextEntry(new ZipEntry(outFileName.substring(0,  outFileName.length()-4)));
					}
					exportWriter = new PrintWriter(new BufferedOutputStream(out));
				}
				catch (IOException e)
				{
					// The raw stream is closed here because no writer owns it yet when the
					// exception occurs.
					out.close();
					throw e;
				}
			}
			
			logFile(indexFile);
			if (exportData)
			    logFile(dataFile);
		
			DataInputStream indexInputStream = null;
			DataInputStream dataInputStream = null;
			try {
				// The LengthInputStream counts consumed bytes; getReadBytes() later drives the
				// progress percentage.
				LengthInputStream in = new LengthInputStream(new BufferedInputStream(new FileInputStream(indexFile), 1024*1024));
				in.setLength(-1);
				
				indexInputStream = new DataInputStream(in);
				if (exportData)
					dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(dataFile), 1024*1024));
				
				// Whole days since the epoch (86,400,000 ms each); today minus an entry's lastDay
				// gives its days in memory, e.g. 19000 - 18990 = 10.
				int today = (int) (System.currentTimeMillis() / 86400000);
				
				final long indexLength = indexFile.length();
				long lastPercent = 0;

				logInfo(String.format("%1$tF %1$tT.%1$tL > ", new Date()));
				
				if (exportWriter != null)
				{
					if (exportData)
						exportWriter.println("compressor|charset|keyLen|keyString|lastDay|daysInMemory|unpackedSize|packedSize|data");
					else
						exportWriter.println("compressor|charset|keyLen|keyString|lastDay|daysInMemory|unpackedSize|packedSize");
				}
				
				// reads entries until the end of the index file is reached
				while (true)
				{
					Compressor compressor = LocalVarMemoryUtils.readCompressor(indexInputStream);
					CompressionAlgorithm algo = compressor.getAlgorithm();
					
					Charset charset = LocalVarMemoryUtils.readCharset(indexInputStream);

					short keyLen = indexInputStream.readShort();
					byte keyBytes[] = new byte[keyLen];
					indexInputStream.readFully(keyBytes);
					String keyString = new String(keyBytes, charset);
					
					int lastDay = indexInputStream.readInt();
					int unpackedSize = indexInputStream.readInt();
					int packedSize = indexInputStream.readInt();

					String data = null;
					
					if (exportData)
					{
						byte packedBytes[] = new byte[packedSize];
						// The packed bytes are read even if uncompressing then fails, keeping the
						// data stream aligned with the next index record.
						dataInputStream.readFully(packedBytes);
					    try {
					    	data = new String(compressor.uncompress(packedBytes, unpackedSize), charset);
						} catch (CompressorException e) {
							// On failure data stays null, so the exported data column shows
							// "null".
							logWriter.println(String.format("entry [%s]: could not uncompress data [%s|%s|%s|%s|%s|%s|%s|%s]", entryCount, algo, charset, keyLen, keyString, ToolUtils.toHexString(lastDay), today - lastDay, unpackedSize, packedSize));
						}
					}

					++entryCount;
					unpackedTotal += unpackedSize;
					packedTotal += packedSize;

					if (unpackedSize > maxSize)
						maxSize = unpackedSize;
					
					if (unpackedSize < minSize)
						minSize = unpackedSize;

					if (exportWriter != null)
					{
						if (exportData)
							exportWriter.println(String.format("%s|%s|%s|%s|%s|%s|%s|%s|\"%s\"", algo, charset, keyLen, keyString, lastDay, today - lastDay, unpackedSize, packedSize, data));
						else
							exportWriter.println(String.format("%s|%s|%s|%s|%s|%s|%s|%s", algo, charset, keyLen, keyString, lastDay, today - lastDay, unpackedSize, packedSize));
					}
					
					// Percent of the index consumed, e.g. 5,000 of 10,000 bytes gives 50; it is
					// logged only when it rises, so each value appears once.
					long percent = (in.getReadBytes() * 100) / indexLength;
					if (percent > lastPercent)
					{
						logInfo("scanned " + percent + "%");
						lastPercent = percent;
					}
				}
			} catch (EOFException e) {
				// end of stream
			} finally {
				if (indexInputStream != null)
					indexInputStream.close();
				if (dataInputStream != null)
					dataInputStream.close();
			}	
		} catch (IOException e) {
			throw new ExecutionException("failed to read file", e);
		} finally {
			// Closing the writer also closes the underlying stream, which finishes the zip archive
			// when one is used.
			if (exportWriter != null)
				exportWriter.close();
			if (logWriter != null)
				logWriter.close();
		}
		logInfo();

		// log statistics
		final MemorySize.Unit unit = MemorySize.getAdaptedUnit(packedTotal);
		
		double u = unit.fromBytes(unpackedTotal);
		double c = unit.fromBytes(packedTotal);
		
		// The factor is uncompressed over compressed and the percentage is the saving, e.g. 10 MB
		// unpacked and 4 MB packed give 2.50 and 60.00%.
		logInfo(String.format("entries = %,d, uncompressed total = %,.2f %s (avg = %,d, min = %,d, max = %,d), compressed total = %,.2f %s, compression factor = %.2f (%.2f%%)",
				entryCount,
				u,
				unit,
				((entryCount>0) ? (unpackedTotal / entryCount) : 0),
				minSize,
				maxSize,
				c,
				unit,
				((c > 0) ? (u / c) : 0),
				((u > 0) ? (100.0 - (c / u) * 100.0) : 0)
			));
		
		if (outFile != null)
			logInfo(String.format("exported data to file '%s'", outFile));
	}
	
	/**
	 * Logs a file's size in an adapted unit before it is read.
	 */
	private void logFile(File file)
	{
		long size = file.length();
		final MemorySize.Unit unit = MemorySize.getAdaptedUnit(size);
		double sizeInUnit = unit.fromBytes(size);
		logInfo(String.format("reading file '%s' (%,.2f %s)", file, sizeInUnit, unit));
	}
	
	@Override
	protected void printUsage()
	{
		logInfo("Scans the files of a LocalVarMemoryProvider to calculate statistical information and optionally generates a CSV file.");
		logInfo();
		logInfo("java -classpath \"lib/rss.jar\" " + getClass().getName() + " <BackupDir> [<OutFile> [ExportData]]");
		logInfo();
		logInfo("<BackupDir>   = Path to the LocalVarMemory backup directory");
		logInfo("<OutFile>     = Name and path of the CSV file to which the contents of the index file shall be exported. " +
				"If no <OutFile> is given only statistical informations will be logged. " +
				"If the file name ends with '.zip' the exported data will be written to a GZIP compressed archive.");
		logInfo("ExportData    = If ExportData is specified the contents of the data file will be exported to the <OutFile>");
	}
}
