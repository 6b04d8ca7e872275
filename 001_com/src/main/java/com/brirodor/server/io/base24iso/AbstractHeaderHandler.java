/*
 * Declares the package-private contract for mapping a message Header into Transaction variables
 * and back, plus a copy method for per-instance use.
 */
package com.brirodor.server.io.base24iso;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Header;
import com.brirodor.server.core.Transaction;

abstract class AbstractHeaderHandler {

  abstract AbstractHeaderHandler copy();
  
	abstract void header2Transaction(Header header, Transaction transaction) throws DataFormatException;
	
	abstract void transaction2Header(Transaction transaction, Header header) throws DataFormatException;

}
