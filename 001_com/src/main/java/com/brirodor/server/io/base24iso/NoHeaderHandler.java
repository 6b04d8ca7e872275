/*
 * Header handler used when the message has no BASE24 ISO header: both directions do nothing, and
 * because it holds no state one shared instance serves every message type and thread.
 */
package com.brirodor.server.io.base24iso;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Header;
import com.brirodor.server.core.Transaction;

class NoHeaderHandler extends AbstractHeaderHandler {

	private static final AbstractHeaderHandler sInstance = new NoHeaderHandler();
	
	static AbstractHeaderHandler getInstance() {
		return sInstance;
	}
	
	private NoHeaderHandler() {}

	@Override
	void header2Transaction(Header hdr, Transaction t)
			throws DataFormatException {
		// does nothing
	}

	@Override
	void transaction2Header(Transaction t, Header hdr)
			throws DataFormatException {
		// does nothing
	}

	@Override
	AbstractHeaderHandler copy() {
		// Returning the same object is enough, since there is no per-message state to keep apart
		// between copies.
		return this;
	}

}
