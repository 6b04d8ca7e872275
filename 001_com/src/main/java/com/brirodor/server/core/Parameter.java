package com.brirodor.server.core;

import com.brirodor.shared.configuration.ConfigurationException;

/**
 * <B>A function parameter.</B>
 * Represents a parameter to a function.
 * Can consist either of a literal or a parameter name (i.e. variable).
 */
public class Parameter {
	/** in case the parameter is a variable: the name of the corresponding variable */
	private final String mVariableName;

	/** if the parameter is a literal: its value (string without quotes or number), null for variables and null literals */
	private final Object mLiteralValue;
	
	/** if the parameter is a literal: the value as a string, null otherwise (see {@link #mLiteralValue}) */
	private final String mLiteralValueAsString;

	/** whether this parameter is a literal or a variable */
	private final boolean mIsLiteral;

	/**
	 * Create a new parameter with either a literal value, or a variable name
	 * 
	 * @param parameter the parameter value
	 * @throws ConfigurationException if the parameter is neither null, a number nor a string
	 */
	public Parameter( Object parameter ) throws ConfigurationException {
		// parameters can be objects of different type (null, a number or a string)
		if( parameter == null ) {
			mVariableName = null;
			mLiteralValue = null;
			mLiteralValueAsString = null;
			mIsLiteral = true;
		}
		// numbers are literals
		else if( parameter instanceof Number ) {
			mVariableName = null;
			mLiteralValue = parameter;
			mLiteralValueAsString = parameter.toString();
			mIsLiteral = true;
		}
		// a string is either a quoted literal or a variable
		else if( parameter instanceof String ) {
			final String param = 	(String)parameter;
			// every string in quotes is a literal
			if( param.length() >= 2 && param.startsWith("\"") && param.endsWith("\"") ) {
				mVariableName = null;
				// the string is stored without the quotations
				mLiteralValue = param.substring( 1, param.length() - 1 );
				mLiteralValueAsString = mLiteralValue.toString();
				mIsLiteral = true;
			}
			// otherwise it is a variable
			else {
				mVariableName = param;
				mLiteralValue = null;
				mLiteralValueAsString = null;
				mIsLiteral = false;
			}
		}
		else {
			throw new ConfigurationException( "unknown parameter type" );
		}
	}
	
	/**
	 * Return the value of the parameter.
	 * <b>Note:</b> The return type must correspond to the value types supported by {@link Transaction}.
	 * 
	 * @param transaction the transaction where the value is stored
	 * @return the value of the parameter
	 */
	public Object getValue( Transaction transaction ) {
		if( mIsLiteral ) {
			return mLiteralValue;
		}
		// we have a variable here
		// WARNING: The parameter is invalid, if either the variable does not exist in the transaction
		// or the value is null
		transaction.setConsumed( mVariableName );
		return transaction.getValue( mVariableName );
	}

	/**
	 * Return the value of the parameter, or the default value if there is none.
	 * 
	 * @param transaction the transaction where the value is stored
	 * @param defaultValue the value to return if the value is <code>null</code>
	 * @return the value of the parameter, or the default value
	 */
	public Object getValue( Transaction transaction, Object defaultValue ) {
		if( mIsLiteral ) {
			return( mLiteralValue == null ? defaultValue : mLiteralValue );
		}
		// we have a variable here
		transaction.setConsumed( mVariableName );
		return transaction.getValue( mVariableName, defaultValue );
	}
	
	/**
	 * Return the value of the parameter as a string.
	 * 
	 * @param transaction the transaction where the value is stored
	 * @return the value of the parameter, or <code>null</code> if the resulting value is <code>null</code>
	 */
	public String getValueAsString( Transaction transaction ) {
		if( mIsLiteral ) {
			return mLiteralValueAsString;
		}
		// we have a variable here
		transaction.setConsumed( mVariableName );
		return transaction.getValueAsString( mVariableName );
	}
	
	public boolean isLiteral() {
		return mIsLiteral;
	}

	/**
	 * Return the parameter's literal value.
	 * NOTE: The type returned depends on the parameter type.
	 * 
	 * @return the literal value, or <code>null</code> if it is a variable or <code>null</code> literal
	 */
	public Object getLiteralValue() {
		return mLiteralValue;
	}
	
	/**
	 * Return the parameter's literal value.
	 * NOTE: The value is always returned as a string.
	 * 
	 * @return the literal value, or <code>null</code> if it is a variable or a <code>null</code> literal
	 */
	public String getLiteralValueAsString() {
		return mLiteralValueAsString;
	}
	
	/**
	 * Return the parameter's variable. 
	 * @return the variable name, or <code>null</code> if the parameter is a literal
	 */
	public String getVariableName() {
		return mVariableName;
	}

	@Override
	public String toString() {
		return mIsLiteral ? "\"" + mLiteralValueAsString + "\"" : mVariableName;
	}
}
