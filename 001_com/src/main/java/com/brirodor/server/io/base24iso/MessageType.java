package com.brirodor.server.io.base24iso;

import com.elsatra.profile.Profile;
import com.brirodor.dataformat.base24.iso.Base24IsoMessageHeader;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Field;
import com.brirodor.dataformat.core.Message;
import com.brirodor.dataformat.iso8583.IsoBitmapField;
import com.brirodor.dataformat.iso8583.IsoFieldFactory;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

/**
 * One configured ISO 8583 message type: the request MTI, the optional response MTI, the optional
 * project, and the field mappings in both directions. The log prefix and the mappings hold
 * per-message state, so each thread should work on its own copy made with the cloning constructor.
 */
class MessageType {

	private static final Logger LOG = Logger.getLogger(MessageType.class);

	private static final String KEY_PROJECT = "Project";
	private static final String KEY_REQUEST_MTI = "RequestMti";
	private static final String KEY_RESPONSE_MTI = "ResponseMti";

	private final boolean mIsService;
	
	private final AbstractHeaderHandler mHeaderHandler;
	
	private final String mProjectName;
	private final String mProjectNameVariable;
	private final String mRequestMti;
	private final String mRequestMtiVariable;
	private final String mResponseMti;
	private final String mResponseMtiVariable;
	
	// the request mappings. mIsService == false: the input variables. mIsService == true: the output variables
	private final VariableMapping[] mRequestVariableMappings;
	// the response mappings. mIsService == false: the output variables. mIsService == true: the input variables
	private final VariableMapping[] mResponseVariableMappings;

	// the log prefix is not thread-safe, must be set again for every new message
	private String mLogPrefix;
	
	/**
	 * Creates a message type starting from the values of the config parameters
	 * @param iso8583Profile the profile holding the message type parameters and the mapping sections
	 * @param mfiso8583 the MTI and field definitions for this message type
	 * @param isService <code>true</code> if the client-server communication is service-oriented (inbound ISO to outbound
	 *          REST) <code>false</code> if the client-server communication is fire-n-forget (inbound REST to outbound ISO)
	 * @throws ConfigurationException if the description section cannot be found in
	 *           the .ini file or the ISO index corresponding to a mappings does
	 *           not exist in the .mfiso8583 file
	 */
	MessageType(Profile iso8583Profile, IsoFieldFactory mfiso8583, boolean isService) throws ConfigurationException {
		
    Configuration profileConfiguration = Configuration.valueOf(iso8583Profile, "");

		mIsService = isService;
		
		// The header handler depends on the header type the field factory produces; any non-Base24
		// header gets the shared handler that does nothing.
		if (mfiso8583.newHeader() instanceof Base24IsoMessageHeader) {
			mHeaderHandler = new Base24IsoMessageHeaderHandler(profileConfiguration, mIsService);
		} else {
			mHeaderHandler = NoHeaderHandler.getInstance();
		}
		
		// Each parameter is "value[, variable]", e.g. "0200, MTI" gives value "0200" and variable
		// "MTI". Project is required only in service mode; otherwise null is passed and both parts
		// stay null.
		ValueVariablePair pv = new ValueVariablePair(mIsService ? profileConfiguration.getTrimmedRequiredCsvValues(KEY_PROJECT): null);
		mProjectName = pv.value;
		mProjectNameVariable = pv.variable;
		
		pv = new ValueVariablePair(profileConfiguration.getTrimmedRequiredCsvValues(KEY_REQUEST_MTI));
		mRequestMti = pv.value;
		
		// An MTI must be exactly 4 characters that parse as an int, e.g. "0100". The parse result
		// is discarded; it only validates.
		if (mRequestMti.length() != 4)
			throw new ConfigurationException("invalid " + profileConfiguration.getParameter(KEY_REQUEST_MTI) + ":" + mRequestMti);
		try {
			Integer.parseInt(mRequestMti);
		} catch (NumberFormatException ex) {
			throw new ConfigurationException("invalid " + profileConfiguration.getParameter(KEY_REQUEST_MTI) + ":" + mRequestMti);
		}
		mRequestMtiVariable = pv.variable;
		
		// ResponseMti is optional. Without it no response section is read and the response
		// mappings stay empty.
		pv = new ValueVariablePair(profileConfiguration.getTrimmedCsvValues(KEY_RESPONSE_MTI));
		mResponseMti = pv.value;
		
		if (mResponseMti != null) {
			if (mResponseMti.length() != 4)
				throw new ConfigurationException("invalid " + profileConfiguration.getParameter(KEY_RESPONSE_MTI) + ":" + mResponseMti);
			try {
				Integer.parseInt(mResponseMti);
			} catch (NumberFormatException ex) {
				throw new ConfigurationException("invalid " + profileConfiguration.getParameter(KEY_RESPONSE_MTI) + ":" + mResponseMti);
			}
		}
		mResponseMtiVariable = pv.variable;
		
		List<VariableMapping> mappings = new ArrayList<VariableMapping>();
		// Each key in the section named after the MTI becomes one mapping, in the order the keys
		// are returned.
		Configuration mappingsSectionConfig = Configuration.valueOf(iso8583Profile, mRequestMti);
    final String[] keys = mappingsSectionConfig.getKeys();
    for (String key : keys) {
      mappings.add(VariableMappings.newInstance(mappingsSectionConfig, key, mfiso8583));
    }
		mRequestVariableMappings = mappings.toArray(new VariableMapping[0]);

		mappings = new ArrayList<VariableMapping>();
		if (mResponseMti != null) {
			mappingsSectionConfig = Configuration.valueOf(iso8583Profile, mResponseMti);
			final String[] keysResponse = mappingsSectionConfig.getKeys();
      for (String key : keysResponse) {
				mappings.add(VariableMappings.newInstance(mappingsSectionConfig, key, mfiso8583));
      }
		}
		mResponseVariableMappings = mappings.toArray(new VariableMapping[0]);
		
	}

	/**
	 * Cloning constructor (copies the non thread-safe parts, shares the thread-safe parts between threads)
	 * @param other the message type to copy
	 */
	MessageType(MessageType other) {

		mIsService = other.mIsService;

		// The header handler is copied because it may hold per-message state.
		mHeaderHandler = other.mHeaderHandler.copy();
		
		mProjectName = other.mProjectName;
		mProjectNameVariable = other.mProjectNameVariable;
		mRequestMti = other.mRequestMti;
		mRequestMtiVariable = other.mRequestMtiVariable;
		mResponseMti = other.mResponseMti;
		mResponseMtiVariable = other.mResponseMtiVariable;

		// these have an internal state -> must be cloned
		mRequestVariableMappings = new VariableMapping[other.mRequestVariableMappings.length];
		for (int i = 0; i < other.mRequestVariableMappings.length; i++) {
			mRequestVariableMappings[i] = other.mRequestVariableMappings[i].copy();
		}
		mResponseVariableMappings = new VariableMapping[other.mResponseVariableMappings.length];
		for (int i = 0; i < other.mResponseVariableMappings.length; i++) {
			mResponseVariableMappings[i] = other.mResponseVariableMappings[i].copy();
		}
	
	}

	/**
	 * Returns the project specific to this endpoint. Returns <code>null</code> if
	 * the name of the project should be taken from a transaction variable
	 */
	String getProjectName() {
		return mProjectName;
	}
	
	/**
	 * Returns the request MTI, the tag whose value univocally identifies this
	 * message type in requests. The MTI is guaranteed to be 4 digits long.
	 */
	String getRequestMti() {
		return mRequestMti;
	}

	/**
	 * Returns the response MTI, the MTI to use in responses. The MTI is guaranteed to be 4 digits long.
	 */
	String getResponseMti() {
		return mResponseMti;
	}

	/**
	 * Must be called for every message before converting it. The prefix is pushed to every mapping
	 * so their log entries carry it too.
	 */
	void setLogPrefix(String logPrefix) {
		mLogPrefix = logPrefix;
		for (VariableMapping vm : mRequestVariableMappings) {
			vm.setLogPrefix(logPrefix);
		}
		for (VariableMapping vm : mResponseVariableMappings) {
			vm.setLogPrefix(logPrefix);
		}
	}
	
	/**
	 * Fills the transaction from an inbound message. The inbound side uses the request mappings in
	 * service mode and the response mappings otherwise.
	 */
	void message2Transaction(Message msg, Transaction t) throws DataFormatException {

		mHeaderHandler.header2Transaction(msg.getHeader(), t);

		if (mProjectName != null) {
			t.setProjectName(mProjectName);
		}
		// When a variable name is configured, the configured value is also published as a
		// transaction variable.
		if (mProjectNameVariable != null) {
			t.set(mProjectNameVariable, mProjectName);
		}
		if (mRequestMtiVariable != null) {
			t.set(mRequestMtiVariable, mRequestMti);
		}
		if (mResponseMtiVariable != null) {
			t.set(mResponseMtiVariable, mResponseMti);
		}

		// This starts as every field present in the message. Each mapped index is removed below,
		// and whatever remains is reported as unmapped.
		List<Integer> indexesToEmpty = msg.getAvailableFields();

		for (VariableMapping vm : (mIsService ? mRequestVariableMappings : mResponseVariableMappings)) {
			
			// Integer.valueOf makes remove() drop the element equal to the index, not the element
			// at that position.
			indexesToEmpty.remove(Integer.valueOf(vm.mIsoIndex));
			
			Field<?> f = msg.getField(vm.mIsoIndex);
			
			// A missing field or a null value leaves the variable unset. This is only logged, and
			// only when the mapping is mandatory, so conversion goes on.
			Object val = f == null ? null : f.getValue();
			if (val != null) {
				vm.setFieldValue(t, val);
			} else if (vm.mIsMandatory) {
				LOG.log(mLogPrefix, LogCode.SRV_1512, vm.mName, Integer.valueOf(vm.mIsoIndex));
			}
		}

		// warn of leftover, unmapped fields (bitmap fields excluded)
		for (Integer isoIndex : indexesToEmpty) {
			Field<?> f =  msg.getField(isoIndex);
			if (! (f instanceof IsoBitmapField)) {
				LOG.log(mLogPrefix, LogCode.SRV_1514, f);
			}
		}

	}

	/**
	 * Builds an outbound message: the response MTI in service mode, the request MTI otherwise.
	 */
	void transaction2Message(Transaction t, Message msg) throws DataFormatException {

		mHeaderHandler.transaction2Header(t, msg.getHeader());
		
		msg.setMti(mIsService ? mResponseMti : mRequestMti);

		for (VariableMapping vm : (mIsService ? mResponseVariableMappings : mRequestVariableMappings)) {
			
			Object val = vm.getFieldValue(t);
			// A null value adds no field. A mandatory mapping only logs the gap.
			if (val != null) {
				msg.addField(vm.mIsoIndex).setObjectValue(val);
			} else if (vm.mIsMandatory) {
				LOG.log(mLogPrefix, LogCode.SRV_1522, vm.mName, Integer.valueOf(vm.mIsoIndex));
			}
		}
	}

}
