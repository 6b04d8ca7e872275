/*
 * Passes each transaction to the child component and turns a ComponentException from the child
 * into a logged error and a terminated transaction, so it does not propagate; interruptions are
 * rethrown. When a bad directory is configured, a read-only copy taken before the child ran is
 * written to a file named after the current client file, ZIP-compressed only if that name ends in
 * ".zip". The name arrives through handleProperty, the output is opened on the first failure, and
 * finish writes the postfix, closes the stream and resets the per-file state. copy gives each copy
 * its own writer and empty per-file state.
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
import com.brirodor.server.service.component.InterruptedComponentException;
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
 * Stores failing client transactions in a file (a ZIP archive if the 
 * file name ends with a ZIP extension), which is known only to the file 
 * service that is currently processing the client file. The file name 
 * is the same as the client file name.
 * 
 */
public class Transaction2FileStorageBad extends AbstractComponent<Transaction, Transaction> {
	
	private final static String CFG_BASEDIR = "BaseDir";
	private final static String CFG_BADDIR = "BadDir";
	
	private final static String DEF_BADDIR = "/bad";
	
	private final static String ZIP_EXT = ".zip";
	private final static int ZIP_EXT_LEN = ZIP_EXT.length();
	
	private final Transaction2FileStorageBad mModel;
	private final File mBadDir;
	private final Object mLock = new Object();
	
	private TransactionWriter mTrxWriter;
	private File mCurrentBadFile;
	private String mFileName;
	private OutputStream mBadOutputStream;
	private int mErrorCount;
	
	public Transaction2FileStorageBad(
			final Configuration configuration
			, final Component<Transaction, ?, ?> parent
			) throws ConfigurationException {
		super(configuration, parent);
		String baseDir = configuration.getTrimmedValue(CFG_BASEDIR);
		// BadDir defaults to BaseDir plus "/bad"; with neither key set, failures are only logged
		// and terminated, nothing is stored.
		String badDir = configuration.getTrimmedValue(CFG_BADDIR, baseDir == null ? null :  baseDir + DEF_BADDIR);
		try {
			// A directory that cannot be ensured becomes a configuration error at construction.
			mBadDir = badDir == null ? null : SysTool.ensureDirectory(badDir);
		} catch(FileManagementException e) {
			throw new ConfigurationException(e.getMessage());
		}
		mTrxWriter = new FileStorageTransactionWriter();
		mModel = this;
	}
	
	@Override
	public Transaction2FileStorageBad copy() {
		Transaction2FileStorageBad component = (Transaction2FileStorageBad) super.copy();
		// undo sharing
		component.mTrxWriter = mTrxWriter.copy();
		component.mCurrentBadFile = null;
		component.mFileName = null;
		component.mBadOutputStream = null;
		component.mErrorCount = 0;
		return component;
	}

	@Override
	public void handleProperty(Object property, Object value) throws ComponentException {
		super.handleProperty(property, value);
		if(property == ComponentProperties.fileProperty) {
			mFileName = ((File) value).getName();
		}
	}

	@Override
	public void request(Transaction request) throws ComponentException {
		if(mBadDir == null) {
			// no bad archive
			try {
				mChild.request(request);
			} catch(InterruptedComponentException e) {
				// Interruption is not a bad entry, so it is rethrown ahead of the general
				// ComponentException handler.
				throw e;
			} catch(ComponentException e) {
				log(LogLevel.ERROR, "error processing entry: " + e.getMessage());
				// The failure stops here: the transaction is terminated and the caller sees no
				// exception.
				request.terminate();
			}
		} else {
			// Copied before the child runs, so the bad file receives the input as received, not a
			// partly processed transaction.
			Transaction copy = request.copy(Transaction.CopyStrategy.READ_ONLY);
			try {
				mChild.request(request);
			} catch(InterruptedComponentException e) {
				throw e;
			} catch(ComponentException e) {
				log(LogLevel.ERROR, "error processing entry, moving to bad directory: " + e.getMessage());
				// The copy is written before the transaction is terminated.
				mModel.writeToBad(copy);
				request.terminate();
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
			super.finish();
		} finally {
			try {
				// The count covers failed transactions, including those that could not be written
				// themselves.
				if(mErrorCount > 0) log(LogLevel.INFO, String.format("%,d bad entries moved to %s", mErrorCount, mCurrentBadFile));
				if(mBadOutputStream != null) {
					try {
						mTrxWriter.writePostfix(mBadOutputStream);
					} finally {
						// close sits in finally so the file is released even when the postfix
						// fails.
						mBadOutputStream.close();
					}
				}
			} catch(IOException e) {
				log(LogLevel.ERROR, String.format("bad file %s could not be completed: %s", mCurrentBadFile, SysTool.getMessageOrStackTrace(e)));
			} finally {
				// Reset in finally so the next client file starts with a new bad file and a zero
				// count.
				mCurrentBadFile = null;
				mFileName = null;
				mBadOutputStream = null;
				mErrorCount = 0;
			}
		}
	}

	private void writeToBad(Transaction trx) throws ComponentException {
		// Without a file name from fileProperty since the last finish, there is no bad file name
		// to use.
		if(mFileName == null) throw new ComponentException(Transaction2FileStorageBad.class.getSimpleName() + " can only be used within a file service");
		synchronized(mLock) {
			try {
				// Incremented before writing, unlike the archive component, so an entry whose
				// write fails still counts as bad.
				mErrorCount++;
				if(mBadOutputStream == null) {
					// No extension is added: "data.txt" gives a plain file, "data.zip" a ZIP
					// archive.
					mCurrentBadFile = SysTool.getNextFreeFile(new File(mBadDir, mFileName));
					mBadOutputStream = createBadOutputStream(mCurrentBadFile);
				}
				mTrxWriter.write(mBadOutputStream, trx);
			} catch(DataFormatException e) {
				log(LogLevel.ERROR, String.format("one bad entry could not be moved to %s: %s", mCurrentBadFile, e.getMessage()));
			} catch(IOException e) {
				log(LogLevel.ERROR, String.format("one bad entry could not be moved to %s: %s", mCurrentBadFile, SysTool.getMessageOrStackTrace(e)));
			}
		}
	}

	private OutputStream createBadOutputStream(File archiveFile) throws IOException {
		OutputStream badOutputStream = new FileOutputStream(archiveFile);
		try {
			String archiveFileName = archiveFile.getName();
			// Only a ".zip" name wraps the file stream; e.g. "data.zip" gets one entry named
			// "data".
			if(archiveFileName.endsWith(ZIP_EXT)) {
				badOutputStream = new ZipOutputStream(badOutputStream);
				((ZipOutputStream) badOutputStream).putNextEntry(new ZipEntry(archiveFileName.substring(0, archiveFileName.length() - ZIP_EXT_LEN)));
			}
		} catch(IOException e) {
			// Closes the outermost stream, which also closes the file stream beneath it, since the
			// caller never receives it.
			badOutputStream.close();
			throw e;
		}
		return badOutputStream;
	}

}
