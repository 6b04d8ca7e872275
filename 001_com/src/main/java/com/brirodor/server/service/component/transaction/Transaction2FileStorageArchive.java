/*
 * Passes each transaction to the child component and, when an archive directory is configured,
 * also writes a read-only copy of it into a ZIP archive named after the client file being
 * processed. The file name arrives through handleProperty, and the archive file and its stream are
 * opened on the first write. finish writes the writer's postfix, closes the stream and resets the
 * per-file state, so the next client file starts a new archive. copy gives each copy its own
 * writer and empty per-file state. Responses go straight to the parent.
 */
package com.brirodor.server.service.component.transaction;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.filestorage.FileStorageTransactionWriter;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stores all client transactions in a ZIP archive, which is known only 
 * to the file service that is currently processing the 
 * client file. The archive name is the same as the file name, and ends 
 * always with a ZIP extension.
 * 
 */
public class Transaction2FileStorageArchive extends AbstractComponent<Transaction, Transaction> {
	
	private final static String CFG_BASEDIR = "BaseDir";
	private final static String CFG_ARCHIVEDIR = "ArchiveDir";
	
	private final static String DEF_ARCHIVEDIR = "/archive";
	
	private final static String ZIP_EXT = ".zip";
	private final static int ZIP_EXT_LEN = ZIP_EXT.length();
	
	private final Transaction2FileStorageArchive mModel;
	private final File mArchiveDir;
	private final Object mLock = new Object();
	
	private TransactionWriter mTrxWriter;
	private File mCurrentArchiveFile;
	private String mFileName;
	private OutputStream mArchiveOutputStream;
	private int mArchivedCount;
	
	public Transaction2FileStorageArchive(
			final Configuration configuration
			, final Component<Transaction, ?, ?> parent
			) throws ConfigurationException {
		super(configuration, parent);
		String baseDir = configuration.getTrimmedValue(CFG_BASEDIR);
		// ArchiveDir defaults to BaseDir plus "/archive" (BaseDir=/data gives /data/archive); if
		// neither key is set, archiveDir stays null and request only forwards.
		String archiveDir = configuration.getTrimmedValue(CFG_ARCHIVEDIR, baseDir == null ? null :  baseDir + DEF_ARCHIVEDIR);
		try {
			// A directory that cannot be ensured is reported as a configuration error at
			// construction, not at the first write.
			mArchiveDir = archiveDir == null ? null : SysTool.ensureDirectory(archiveDir);
		} catch(FileManagementException e) {
			throw new ConfigurationException(e.getMessage());
		}
		mTrxWriter = new FileStorageTransactionWriter();
		mModel = this;
	}
	
	@Override
	public Transaction2FileStorageArchive copy() {
		Transaction2FileStorageArchive component = (Transaction2FileStorageArchive) super.copy();
		// undo sharing
		component.mTrxWriter = mTrxWriter.copy();
		// The per-file fields are cleared so a copy never writes into, counts for or closes the
		// original's open archive.
		component.mCurrentArchiveFile = null;
		component.mFileName = null;
		component.mArchiveOutputStream = null;
		component.mArchivedCount = 0;
		return component;
	}

	@Override
	public void handleProperty(Object property, Object value) throws ComponentException {
		super.handleProperty(property, value);
		if(property == ComponentProperties.fileProperty) {
			// Only the bare name is kept, so every archive lands in the archive directory whatever
			// directory the client file came from.
			mFileName = ((File) value).getName();
		}
	}

	@Override
	public void request(Transaction request) throws ComponentException {
		if(mArchiveDir == null) {
			mChild.request(request);
		} else {
			// The copy is taken before the child runs, so the archive holds the transaction as
			// received, not as the child left it.
			Transaction copy = request.copy(Transaction.CopyStrategy.READ_ONLY);
			// If the child throws, the exception propagates and this transaction is not archived.
			mChild.request(request);
			try {
				// Archiving failures are only logged, including the missing-file-name error, so
				// they never reach the caller.
				mModel.writeToArchive(copy);
			} catch(ComponentException e) {
				log(LogLevel.ERROR, String.format("while archiving entry: %s", e.getMessage()));
			} catch(Throwable t) {
				log(LogLevel.ERROR, String.format("while archiving entry: %s", SysTool.getStackTrace(t)));
			}
		}
	}

	@Override
	public void response(Transaction response) throws ComponentException {
		mParent.response(response);
	}

	@Override
	public void finish() throws ComponentException {
		try {
			// super.finish runs inside try so the archive is still completed and the state reset
			// when it throws.
			super.finish();
		} finally {
			try {
				if(mArchivedCount > 0) log(LogLevel.INFO, String.format("%,d entries moved to %s", mArchivedCount, mCurrentArchiveFile));
				if(mArchiveOutputStream != null) {
					try {
						// The postfix goes before close, and close sits in finally so the file is
						// released even when the postfix fails.
						mTrxWriter.writePostfix(mArchiveOutputStream);
					} finally {
						mArchiveOutputStream.close();
					}
				}
			} catch(IOException e) {
				log(LogLevel.ERROR, String.format("archive %s could not be completed: %s", mCurrentArchiveFile, SysTool.getMessageOrStackTrace(e)));
			} finally {
				// Reset in finally so a failed close still leaves the component ready for the next
				// file.
				mCurrentArchiveFile = null;
				mFileName = null;
				mArchiveOutputStream = null;
				mArchivedCount = 0;
			}
		}
	}

	private void writeToArchive(Transaction trx) throws ComponentException {
		// The file name is set only by fileProperty and cleared by finish, so writing without a
		// current file is an error.
		if(mFileName == null) throw new ComponentException(Transaction2FileStorageArchive.class.getSimpleName() + " can only be used within a file service");
		synchronized(mLock) {
			try {
				if(mArchiveOutputStream == null) {
					// The ZIP extension is appended only when missing: "data.txt" gives
					// "data.txt.zip", "data.zip" stays as is.
					mCurrentArchiveFile = SysTool.getNextFreeFile(new File(mArchiveDir, mFileName.endsWith(ZIP_EXT) ? mFileName : mFileName + ZIP_EXT));
					mArchiveOutputStream = createArchiveOutputStream(mCurrentArchiveFile);
				}
				mTrxWriter.write(mArchiveOutputStream, trx);
				// Counted only after a successful write; entries that fail to write are logged and
				// left out of the count.
				mArchivedCount++;
			} catch(DataFormatException e) {
				log(LogLevel.ERROR, String.format("one entry could not be moved to %s: %s", mCurrentArchiveFile, e.getMessage()));
			} catch(IOException e) {
				log(LogLevel.ERROR, String.format("one entry could not be moved to %s: %s", mCurrentArchiveFile, SysTool.getMessageOrStackTrace(e)));
			}
		}
	}

	private OutputStream createArchiveOutputStream(File archiveFile) throws IOException {
		FileOutputStream fileOutputStream = new FileOutputStream(archiveFile);
		ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
		try {
			// The single entry is named after the archive without ".zip", e.g. "data.txt.zip"
			// holds entry "data.txt".
			String zipEntryName = archiveFile.getName().substring(0, archiveFile.getName().length() - ZIP_EXT_LEN);
			zipOutputStream.putNextEntry(new ZipEntry(zipEntryName));
		} catch(IOException e) {
			// If the entry cannot be started, the file stream is closed here because the caller
			// never receives it; a close failure is kept as suppressed.
			try {
				fileOutputStream.close();
			} catch(IOException closeException) {
				e.addSuppressed(closeException);
			}
			throw e;
		}
		return zipOutputStream;
	}

}
