/*
 * Maps the product indicator, release number, status, originator code and responder code of a
 * BASE24 ISO message header to and from a Transaction. For each of these fields, the configuration
 * may give a fixed value, a variable name, both or neither, as split by ValueVariablePair from a
 * CSV list. Fixed values are checked against incoming headers and act as fallbacks on output.
 * Variables receive incoming values and supply outgoing ones. Headers of any other type are
 * ignored in both directions. Every field is final and set in the constructor, and copy returns
 * this instance itself.
 */
package com.brirodor.server.io.base24iso;

import com.brirodor.dataformat.base24.iso.Base24IsoMessageHeader;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Header;
import com.brirodor.server.core.Transaction;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

class Base24IsoMessageHeaderHandler extends AbstractHeaderHandler {

	/**
	 * Configuration keys; KEY_RESPONSE_MTI is only tested for presence, to decide whether the
	 * header fields are mandatory.
	 */
	private static final String KEY_RESPONSE_MTI = "ResponseMti";
	private static final String KEY_PRODUCT_INDICATOR = "ProductIndicator";
	private static final String KEY_RELEASE_NUMBER = "ReleaseNumber";
  private static final String KEY_STATUS = "Status";
  private static final String KEY_ORIGINATOR_CODE = "OriginatorCode";
  private static final String KEY_RESPONDER_CODE = "ResponderCode";

	// the configured values
  
	private final Base24IsoMessageHeader.ProductIndicator mProductIndicator;
	private final String mReleaseNumber;
  private final Base24IsoMessageHeader.Status mStatus;
  private final Base24IsoMessageHeader.NetworkEntity mOriginatorCode;
  private final Base24IsoMessageHeader.NetworkEntity mResponderCode;

  // the configured variables

  private final String mProductIndicatorVariable;
  private final String mReleaseNumberVariable;
  private final String mStatusVariable;
  private final String mOriginatorCodeVariable;
  private final String mResponderCodeVariable;

	Base24IsoMessageHeaderHandler(
	  Configuration config,
    boolean isResponseWriter
  ) 
	  throws ConfigurationException {

    // Fields are mandatory unless this is a response writer without a ResponseMti entry:
    // isResponseWriter false gives true, and isResponseWriter true with no trimmed ResponseMti
    // gives false.
    boolean isMandatory = 
      (!isResponseWriter || (config.getTrimmedValue(KEY_RESPONSE_MTI) != null)); 
    
    // product indicator
	  
	  ValueVariablePair pair = new ValueVariablePair(config.getCsvValues(KEY_PRODUCT_INDICATOR));
		try {
			// valueOfCode rejects unknown codes with DataFormatException, which is reported here
			// as a ConfigurationException naming the parameter.
			mProductIndicator = (pair.value == null ? null : Base24IsoMessageHeader.ProductIndicator.valueOfCode(pair.value));
	    
		} catch (DataFormatException e) {
			throw new ConfigurationException("invalid " + config.getParameter(KEY_PRODUCT_INDICATOR) + ": " + e.getMessage());
      
		}
    mProductIndicatorVariable = pair.variable;
    
		// Missing settings fail only when mandatory; an optional field with neither value nor
		// variable is later set to null in the header by transaction2Header.
		if (isMandatory && mProductIndicator == null && mProductIndicatorVariable == null) {
	    throw new ConfigurationException("missing " + config.getParameter(KEY_PRODUCT_INDICATOR) + ": mandatory to write BASE24 header");
		}
		
		// release number
    
    pair = new ValueVariablePair(config.getCsvValues(KEY_RELEASE_NUMBER));
	  mReleaseNumber = pair.value;
    mReleaseNumberVariable = pair.variable;
		
    if (isMandatory && mReleaseNumber == null && mReleaseNumberVariable == null) {
      throw new ConfigurationException("missing " + config.getParameter(KEY_RELEASE_NUMBER) + ": mandatory to write BASE24 header");
    }
    // Only the length is checked, so 05 passes while 5 or 005 fail; a release number taken from a
    // variable at write time is not checked here.
    if (mReleaseNumber != null && mReleaseNumber.length() != 2) {
      throw new ConfigurationException("invalid " + config.getParameter(KEY_RELEASE_NUMBER) + ": " + mReleaseNumber + " is no valid release number");
    }
		
		// status
		
    pair = new ValueVariablePair(config.getCsvValues(KEY_STATUS));
    try {
      // Same scheme as the product indicator: an unknown code becomes a ConfigurationException,
      // and a missing one fails only when mandatory.
      mStatus = (pair.value == null ? null : Base24IsoMessageHeader.Status.valueOfCode(pair.value));
	    
		} catch (DataFormatException e) {
			throw new ConfigurationException("invalid " + config.getParameter(KEY_STATUS) + ": " + e.getMessage());
	    
		}
    mStatusVariable = pair.variable;

    if (isMandatory && mStatus == null && mStatusVariable == null) {
      throw new ConfigurationException("missing " + config.getParameter(KEY_STATUS) + ": mandatory to write BASE24 header");
    }
    
		// originator code

    pair = new ValueVariablePair(config.getCsvValues(KEY_ORIGINATOR_CODE));
    try {
      mOriginatorCode = (pair.value == null ? null : Base24IsoMessageHeader.NetworkEntity.valueOfCode(pair.value));
	    
		} catch (DataFormatException e) {
			throw new ConfigurationException("invalid " + config.getParameter(KEY_ORIGINATOR_CODE) + ": " + e.getMessage());
	    
		}
    mOriginatorCodeVariable = pair.variable;

    if (isMandatory && mOriginatorCode == null && mOriginatorCodeVariable == null) {
      throw new ConfigurationException("missing " + config.getParameter(KEY_ORIGINATOR_CODE) + ": mandatory to write BASE24 header");
    }

    // responder code
    
    pair = new ValueVariablePair(config.getCsvValues(KEY_RESPONDER_CODE));
    try {
      mResponderCode = (pair.value == null ? null : Base24IsoMessageHeader.NetworkEntity.valueOfCode(pair.value));
      
    } catch (DataFormatException e) {
      throw new ConfigurationException("invalid " + config.getParameter(KEY_RESPONDER_CODE) + ": " + e.getMessage());
      
    }
    mResponderCodeVariable = pair.variable;

    if (isMandatory && mResponderCode == null && mResponderCodeVariable == null) {
      throw new ConfigurationException("missing " + config.getParameter(KEY_RESPONDER_CODE) + ": mandatory to write BASE24 header");
    }
  }

  /**
   * Sharing one instance works because every field is final and assigned once in the constructor.
   */
  @Override
  AbstractHeaderHandler copy() {
    
    // warning: make sure to only use immutable attributes
    
    return this; 
  }

  /**
   * Works in two passes: every configured fixed value is first compared with the header, so a
   * mismatch throws before any variable is set; only then does each configured variable receive
   * the header's value. For example, a configured status that differs from the header's status
   * throws and leaves the transaction untouched. Header values that are null are not stored.
   */
  @Override
	void header2Transaction(Header header, Transaction transaction)
	    throws DataFormatException {

		if (header instanceof Base24IsoMessageHeader) {

			// validate against configured values

			Base24IsoMessageHeader isoMessageHeader = (Base24IsoMessageHeader) header;
			
			Base24IsoMessageHeader.ProductIndicator productIndicator = isoMessageHeader.getProductIndicator();
			String releaseNumber = isoMessageHeader.getReleaseNumber();
      Base24IsoMessageHeader.Status status = isoMessageHeader.getStatus();
      Base24IsoMessageHeader.NetworkEntity originatorCode = isoMessageHeader.getOriginatorCode();
      Base24IsoMessageHeader.NetworkEntity responderCode = isoMessageHeader.getResponderCode();

			// Enum fields are compared by identity, so a null header value fails whenever a fixed
			// value is configured.
			if ((mProductIndicator != null) && (mProductIndicator != productIndicator)) {
				throw new DataFormatException("product indicator '" + productIndicator + "' does not match configured product indicator '" + mProductIndicator + "'");
			}
			// The release number is a String and is compared with equals; a null header value also
			// fails here when a release number is configured.
			if ((mReleaseNumber != null) && !mReleaseNumber.equals(releaseNumber)) {
        throw new DataFormatException("release number '" + releaseNumber + "' does not match configured release number '" + mReleaseNumber + "'");
			}
      if ((mStatus != null) && (mStatus != status)) {
        throw new DataFormatException("status '" + status + "' does not match configured status '" + mStatus + "'");
      }
      if ((mOriginatorCode != null) && (mOriginatorCode != originatorCode)) {
        throw new DataFormatException("originator code '" + originatorCode + "' does not match configured originator code '" + mOriginatorCode + "'");
      }
      if ((mResponderCode != null) && (mResponderCode != responderCode)) {
        throw new DataFormatException("responder code '" + responderCode + "' does not match configured responder code '" + mResponderCode + "'");
      }
			
			// store values in variables
			
			if ((mProductIndicatorVariable != null) && (productIndicator != null)) {
			  // The code string is stored rather than the enum, which is the form
			  // transaction2Header parses back with valueOfCode.
			  transaction.set(mProductIndicatorVariable, productIndicator.getCode());
			}
      if ((mReleaseNumberVariable != null) && (releaseNumber != null)) {
        transaction.set(mReleaseNumberVariable, releaseNumber);
      }
      if ((mStatusVariable != null) && (status != null)) {
        transaction.set(mStatusVariable, status.getCode());
      }
      if ((mOriginatorCodeVariable != null) && (originatorCode != null)) {
        transaction.set(mOriginatorCodeVariable, originatorCode.getCode());
      }
      if ((mResponderCodeVariable != null) && (responderCode != null)) {
        transaction.set(mResponderCodeVariable, responderCode.getCode());
      }
		}
	}

	/**
	 * For each enum field, a non-null variable value is parsed with valueOfCode and wins over the
	 * fixed value; otherwise the fixed value, possibly null, goes into the header. An unknown code
	 * makes valueOfCode throw DataFormatException, and fields already set on the header stay set.
	 */
	@Override
	void transaction2Header(Transaction transaction, Header header) throws DataFormatException {

		if (header instanceof Base24IsoMessageHeader) {
			
			Base24IsoMessageHeader isoMessageHeader = (Base24IsoMessageHeader) header;

      String productIndicatorString = (mProductIndicatorVariable == null ? null : transaction.getValueAsString(mProductIndicatorVariable));
      isoMessageHeader.setProductIndicator(productIndicatorString == null ? mProductIndicator : Base24IsoMessageHeader.ProductIndicator.valueOfCode(productIndicatorString));
      // Marking as consumed comes after the setter, so a bad code throws before the variable is
      // consumed, and only a variable whose value was actually used is consumed.
      if ((mProductIndicatorVariable != null) && (productIndicatorString != null)) {
        transaction.setConsumed(mProductIndicatorVariable);
      }

      // Unlike the enum fields, the release number calls the two-argument getValueAsString with
      // mReleaseNumber as the second argument. Consumed is then tested on the resulting string
      // alone.
      String releaseNumber = (mReleaseNumberVariable == null ? mReleaseNumber : transaction.getValueAsString(mReleaseNumberVariable, mReleaseNumber));
      isoMessageHeader.setReleaseNumber(releaseNumber);
      if ((mReleaseNumberVariable != null) && (releaseNumber != null)) {
        transaction.setConsumed(mReleaseNumberVariable);
      }

      String statusString = (mStatusVariable == null ? null : transaction.getValueAsString(mStatusVariable));
      isoMessageHeader.setStatus(statusString == null ? mStatus : Base24IsoMessageHeader.Status.valueOfCode(statusString));
      if ((mStatusVariable != null) && (statusString != null)) {
        transaction.setConsumed(mStatusVariable);
      }

      String originatorCodeString = (mOriginatorCodeVariable == null ? null : transaction.getValueAsString(mOriginatorCodeVariable));
      // The originator code and the responder code below both use NetworkEntity.valueOfCode, so
      // they accept the same set of codes.
      isoMessageHeader.setOriginatorCode(originatorCodeString == null ? mOriginatorCode : Base24IsoMessageHeader.NetworkEntity.valueOfCode(originatorCodeString));
      if ((mOriginatorCodeVariable != null) && (originatorCodeString != null)) {
        transaction.setConsumed(mOriginatorCodeVariable);
      }
			
      String responderCodeString = (mResponderCodeVariable == null ? null : transaction.getValueAsString(mResponderCodeVariable));
      isoMessageHeader.setResponderCode(responderCodeString == null ? mResponderCode : Base24IsoMessageHeader.NetworkEntity.valueOfCode(responderCodeString));
      if ((mResponderCodeVariable != null) && (responderCodeString != null)) {
        transaction.setConsumed(mResponderCodeVariable);
      }
			
		}
	}
	
}
