/*
 * Serializes one reminder-cache record (key, reminder time, variables) to a DataOutput and parses
 * it back from a DataInput in the same field order. Strings are stored as an int length followed
 * by one byte per character. A variable count of -1 stands for a null map, which isRemoved reports
 * as a removal marker.
 */
package com.brirodor.server.provider.reminder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache entry as it is written to and read from the reminder logs: key, reminder time
 * and variables. An entry without variables marks a removed key.
 */
class CacheObject {

	private final String mKey;
	private final long mReminderTime;
	private final Map<String,Object> mVariables;

	CacheObject(String key, long reminderTime, Map<String,Object> variables) {
		mKey = key;
		mReminderTime = reminderTime;
		mVariables = variables;
	}

	/**
	 * Reads fields in the order write produces them. An EOFException from any read propagates, and
	 * the log reader uses it to detect the end of a file.
	 */
	CacheObject(DataInput input) throws EOFException, IOException {
		mKey = readString(input);
		mReminderTime = input.readLong();
		int len = input.readInt();
		if (len < 0) {
			mVariables = null;
		} else {
			// With capacity len and load factor 1.0, all len entries fit without a rehash. Values
			// always come back as Strings, whatever type was written.
			mVariables = new HashMap<String,Object>(len,1.0f);
			for (int i = 0; i < len; i++) {
				String key = readString(input);
				String value = readString(input);
				mVariables.put(key,value);
			}
		}
	}

	void write(DataOutput output) throws IOException {
		writeString(output,mKey);
		output.writeLong(mReminderTime);
		if (mVariables == null) {
			output.writeInt(-1);
		} else {
			output.writeInt(mVariables.size());
			for (Map.Entry<String,Object> entry : mVariables.entrySet()) {
				writeString(output,entry.getKey());
				Object value = entry.getValue();
				writeString(output,(value == null ? null : value.toString()));
			}
		}
	}

	String getKey() {
		return mKey;
	}

	long getReminderTime() {
		return mReminderTime;
	}

	Map<String,Object> getVariables() {
		return mVariables;
	}

	boolean isRemoved() {
		return mVariables == null;
	}

	private String readString(DataInput input) throws IOException {
		int len = input.readInt();
		if (len < -1) {
			throw new IOException("could not read a string with length " + len + " (propably the file is corrupt)");
		} else if (len == -1) {
			return null;
		} else if (len == 0) {
			return "";
		}
		byte[] bytes = new byte[len];
		input.readFully(bytes);
		return new String(bytes,"ISO-8859-1");
	}

	private void writeString(DataOutput output, String str) throws IOException {
		// Length -1 encodes null. For length 0 no bytes follow, which matches readString returning
		// the empty string.
		int len = (str == null ? -1 : str.length());
		output.writeInt(len);
		if (len > 0) {
			// writeBytes keeps only the low eight bits of each char, and readString decodes them
			// as ISO-8859-1.
			output.writeBytes(str);
		}
	}

}
