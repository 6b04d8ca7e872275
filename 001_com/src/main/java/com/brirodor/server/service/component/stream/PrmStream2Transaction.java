/*
 * Joins a MessageLengthPrefixStream and a PrmMessage2Transaction into one component, so a raw
 * stream is split into length-prefixed messages that become transactions for the child. Both parts
 * get the same configuration and profile.
 */
package com.brirodor.server.service.component.stream;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.core.AbstractComponentShortcut;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class PrmStream2Transaction extends AbstractComponentShortcut<ComponentStream, Transaction> {

	public PrmStream2Transaction(Configuration config, String configProfile, Component<Transaction, ?, ?> child)
			throws ConfigurationException {
		super(
				config,
				new MessageLengthPrefixStream(
						config, configProfile,
						new PrmMessage2Transaction(config, configProfile, child)
				)
		);
	}

}
