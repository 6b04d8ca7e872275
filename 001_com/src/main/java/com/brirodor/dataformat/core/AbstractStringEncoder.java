/*
 * Gives string encoders a reusable StringBuilder for decoding, where reset clears it, append adds
 * characters and getString returns the result.
 */
package com.brirodor.dataformat.core;

public abstract class AbstractStringEncoder extends AbstractEncoder<String> {

	protected StringBuilder mStringBuilder = new StringBuilder();

	public AbstractStringEncoder copy() {
		AbstractStringEncoder result = (AbstractStringEncoder) super.copy();
		// A fresh builder stops the copy from sharing this encoder's builder.
		result.mStringBuilder = new StringBuilder();
		return result;
	}
	
	protected void reset() {
		mStringBuilder.setLength(0);
	}
	
	protected void append(char c) {
		mStringBuilder.append(c);
	}
	
	protected String getString() {
		return mStringBuilder.toString();
	}
	
}
