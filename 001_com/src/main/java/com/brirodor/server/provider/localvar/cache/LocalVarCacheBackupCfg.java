/*
 * Holds the backup settings: target folder, records per file, zip flag and buffer size in records.
 */
package com.brirodor.server.provider.localvar.cache;

public class LocalVarCacheBackupCfg {
	String mPath = null;
	int mEntriesPerFile = 0;
	boolean mIsZip = false;
	int mBufferSize = 0;
	
	LocalVarCacheBackupCfg() {
	}

	public String getPath() {
		return mPath;
	}
}
