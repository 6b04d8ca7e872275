package com.brirodor.server.io.base24iso;

import com.brirodor.dataformat.base24.Token;
import com.brirodor.dataformat.base24.TokenData;
import com.brirodor.dataformat.base24.TokenField;
import com.brirodor.dataformat.base24.TokenTypeList;
import com.brirodor.dataformat.core.ByteArray;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Maps a BASE24 token data field to transaction variables. Each token field is a separate
 * variable, and the token types come from the configuration.
 */
class Base24TokenVariableMapping extends VariableMapping {

	private TokenData mTokenData;
	private ByteArrayOutputStream mOutputBuffer = new ByteArrayOutputStream();

	// --- constructor ----------------------------------------------------------

	Base24TokenVariableMapping(Configuration configuration, int isoIndex, boolean isMandatory) throws ConfigurationException
	{
		super(configuration.getName(), isoIndex, isMandatory);
		try {
			mTokenData = new TokenData(new TokenTypeList(configuration));
		}
		catch (IllegalArgumentException e) {
			// Invalid token type definitions are reported as configuration errors.
			throw new ConfigurationException(e.getMessage());
		}

	}

	// --- interface ------------------------------------------------------------

	@Override
	protected VariableMapping copy() {
		Base24TokenVariableMapping ret = (Base24TokenVariableMapping) super.copy();
		// TokenData and the output buffer change on every call, so each copy needs its own.
		ret.mTokenData = new TokenData(mTokenData);
		ret.mOutputBuffer = new ByteArrayOutputStream();
		return ret;
	}

	@Override
	protected void setFieldValue(Transaction transaction, Object value)
			throws DataFormatException {
		if (value != null) {
			// The value must be a ByteArray. Every field of every parsed token is offered to the
			// transaction through maybeSet.
			final byte [] array = ((ByteArray) value).getArray();
			try {
				mTokenData.read(new ByteArrayInputStream(array));
			} catch (IOException e) {
				throw new DataFormatException(e.getMessage());
			}
			final List<Token> tokens = mTokenData.getTokenList();
			for (int i = 0, n = tokens.size(); i < n; i++) {
				final List<TokenField<?>> tokenFields = tokens.get(i).getFields();
				for (int j = 0, nn = tokenFields.size(); j < nn; j++) {
					final TokenField tokenField = tokenFields.get(j);
					transaction.maybeSet(tokenField.getName(), tokenField.getValue());
				}
			}
		}
	}

	@Override
	protected Object getFieldValue(Transaction transaction)
			throws DataFormatException {
		// Returns null when no token field has a value, so empty token data is never written. Only
		// tokens with at least one value are added. For example, with three tokens in the schema
		// and a value only for a field of the second, the output holds just that token.
		boolean isNull = true;
		// reset token data for reuse
		mTokenData.clear();
		// go through all tokens from schema (not token data!)
		final List<Token> tokens = mTokenData.createAllTokens();
		for (int i = 0, n = tokens.size(); i < n; i++) {
			// get token
			final Token token = tokens.get(i);
			// check if any field of the token gets a value
			boolean tokenValueIsNull = true;
			// walk through all fields of token
			final List <TokenField<?>> tokenFields = token.getFields();
			for (int j = 0, nn = tokenFields.size(); j < nn; j ++) {
				final TokenField tokenField = tokenFields.get(j);
				final String name = tokenField.getName();
				final Object value = transaction.getValue(name);
				// if we found a field value
				if (value != null) {
					// update the token field value
					tokenField.setObjectValue(value);
					// mark value as consumed
					transaction.setConsumed(name);

					// Mark the value as not null so we have a value 
					// that we need to write out.
					tokenValueIsNull = false;
				}
			}
			// only add token to list if at least one field got a value
			if (!tokenValueIsNull) {
				// Now add it to the token data 
				mTokenData.addToken(token);
				isNull = false;
			}
		}
		
		if (isNull) {
			return null;
		}
		
		// Write out the token data 
		try {
			// The buffer is reused, so it is reset first to keep earlier output out of this
			// message.
			mOutputBuffer.reset();
			mTokenData.write(mOutputBuffer);
			return new ByteArray(mOutputBuffer.toByteArray());
		} catch (IOException e) {
			throw new DataFormatException(e.getMessage());
		}
	}

}
