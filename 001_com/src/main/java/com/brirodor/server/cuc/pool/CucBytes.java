package com.brirodor.server.cuc.pool;

import java.io.IOException;

/**
 * Source of a model's serialized bytes, read on each load or copy, which can be told to delete
 * them.
 */
public interface CucBytes {
	
	byte[] getBytes() throws IOException;
	
	void deleteBytes();
}
