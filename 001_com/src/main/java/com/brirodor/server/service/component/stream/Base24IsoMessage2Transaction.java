package com.brirodor.server.service.component.stream;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.base24iso.Base24IsoTransactionReader;
import com.brirodor.server.io.base24iso.Base24IsoTransactionWriter;
import com.brirodor.server.service.component.Component;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Converts BASE24/ISO8583 messages into transactions
 * and vice versa.
 */
public class Base24IsoMessage2Transaction
	 extends AbstractMessage2Transaction
{	 
    /**
     * Constructor.
     *
     * @param  config  configuration
     * @param  profile message-to-transaction and transaction-to-message profile
     * @param  parent  parent component
     * @throws ConfigurationException if a configuration error occurs
     */
    public Base24IsoMessage2Transaction(Configuration config, 
                                        String profile, 
                                        Component<Transaction,?,?> parent)
        throws ConfigurationException {
        super(config, profile, parent);
    }


	@Override
	protected TransactionReader createTrxStreamReader(Configuration config)
		throws ConfigurationException {
		// This is called from the superclass constructor before this class is initialized, so the
		// reader is built from the profile configuration only.
		return new Base24IsoTransactionReader(config, null, true);
	}


	@Override
	protected TransactionWriter createTrxStreamWriter(Configuration config)
		throws ConfigurationException {
		// The writer is built from the same profile configuration as the reader, so requests and
		// responses follow one profile.
		return new Base24IsoTransactionWriter(config, "RequestMti", true);
	}
}
