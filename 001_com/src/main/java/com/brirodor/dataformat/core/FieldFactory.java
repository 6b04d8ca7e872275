package com.brirodor.dataformat.core;

/**
 * newField returns null for numbers the format does not define. getBitmapIndex maps a bitmap bit
 * to a field number and returns -1 past the end of the bitmap.
 */
public interface FieldFactory extends Cloneable {

	/**
	 * Creates a new <i>message</i> object via calls to {@link #newField}
	 * initializing its {@link Field} instances.
	 * 
	 * @return the new message object 
	 */
	public Message newMessage();

	/**
	 * Creates a new <i>header</i> object.
	 *
	 * @return the new header object 
	 */
	public Header newHeader();
	
	/**
	 * Creates a {@link Field} instance for storing a message's MTI.
	 *
	 * @return the new MTI field instance 
	 */
	public Field<String> newMti(); 

	/**
	 * Creates a {@link Field} instance for modelling a message's bitmap.
	 * 
	 * @return the new bitmap field instance
	 */
	public Field<boolean[]> newBitmap(); 

	/**
	 * Creates a new <code>i</code>'th {@link Field} instance of the data
	 * format, or <code>null</code> if the data format does not have an
	 * <code>i</code>'th field.
	 *  
	 * @param i the field number.
	 * @return a new <code>i</code>'th field instance of the data
	 * 	format, or <code>null</code> if the data format does not have an
	 * 	<code>i</code>'th field.
	 * @throws DataFormatException 
	 */
	public Field<?> newField(int i) throws DataFormatException;
	
	/**
	 * Returns the number of field instances of the data format.
	 *  
	 * @return the number of field instances of the data format.
	 */
	public int getFieldCount();
	
	/**
	 * Returns the field instances' numbers <code>i</code>[<code>n</code>], where
	 * <code>n</code>'th field corresponds to the <code>n</code>th bit of the
	 * message's bitmap. If the bitmap has fewer than <code>n</code> bits, a call
	 * to <code>getBitmapIndex(n)</code> must return -1.
	 * 
	 * @param bitmapBitNumber the number of a Boolean value in the bitmap array.
	 * @return the bitmap bit's corresponding field instance's number
	 * 	<code>i</code>, or -1 if the bitmap has fewer than <code>n</code> bits. 
	 */
	public int getBitmapIndex(int bitmapBitNumber);
	
    /**
     * Declared here because Cloneable adds no public clone method, so callers duplicate a factory
     * through copy.
     */
    public FieldFactory copy();
	
}
