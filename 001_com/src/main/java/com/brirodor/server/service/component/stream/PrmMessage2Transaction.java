/*
 * Plugs the PRM transaction reader and writer into AbstractMessage2Transaction, which gets the
 * same configuration, profile and child.
 */
package com.brirodor.server.service.component.stream;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.prm.PrmTransactionReader;
import com.brirodor.server.io.prm.PrmTransactionWriter;
import com.brirodor.server.service.component.Component;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class PrmMessage2Transaction extends AbstractMessage2Transaction {

	public PrmMessage2Transaction(Configuration config, String configProfile, Component<Transaction, ?, ?> child)
			throws ConfigurationException {
		super(config, configProfile, child);
	}

	/**
	 * Each call builds a new PrmTransactionReader from the given configuration with true as the
	 * second argument; the writer below is built the same way.
	 */
	@Override
	protected TransactionReader createTrxStreamReader(Configuration config) throws ConfigurationException {
		return new PrmTransactionReader(config, true);
	}

	@Override
	protected TransactionWriter createTrxStreamWriter(Configuration config) throws ConfigurationException {
		return new PrmTransactionWriter(config, true);
	}
}
