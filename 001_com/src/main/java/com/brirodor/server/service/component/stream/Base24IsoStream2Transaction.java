package com.brirodor.server.service.component.stream;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.core.AbstractComponentShortcut;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Processes (message-length prefixed) BASE24/ISO8583 byte
 * stream into transactions and vice versa.
 */
public class Base24IsoStream2Transaction 
    extends AbstractComponentShortcut<ComponentStream, Transaction> {

    /**
     * Constructor.
     * @param  config  configuration
     * @param  profile message-to-transaction and transaction-to-message profile
     * @param  parent  parent component
     * @throws ConfigurationException if a configuration error occurs
     */
    public Base24IsoStream2Transaction(Configuration config, 
                                       String profile, 
                                       Component<Transaction,?,?> parent)
        throws ConfigurationException {
        // The length-prefix stream splits the bytes into messages and passes each one to the
        // message converter. The converter passes transactions to the parent, and both use the
        // same profile.
        super(config, new MessageLengthPrefixStream(config, profile,
              new Base24IsoMessage2Transaction(config, profile, parent)));
    }
}
