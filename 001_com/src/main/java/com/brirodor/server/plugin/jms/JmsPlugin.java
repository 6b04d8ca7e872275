/*
 * Sends each transaction as a JMS message through one JmsMessageSender, which the constructor
 * assembles from a factory-built message builder and, when a reply destination is configured, a
 * message reader, and then starts. In onProcess, reply mode sends the live transaction and waits
 * for the answer, while the other mode puts a read-only copy. After either branch the variables
 * the builder uses are marked consumed. Shutdown of the sender is tied to the model instance in
 * terminate.
 */
package com.brirodor.server.plugin.jms;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.jms.JmsException;
import com.brirodor.server.jms.JmsFactory;
import com.brirodor.server.jms.JmsFactoryPool;
import com.brirodor.server.jms.JmsMessageBuilder;
import com.brirodor.server.jms.JmsMessageReader;
import com.brirodor.server.jms.JmsMessageSender;
import com.brirodor.server.jms.impl.JmsFactoryImpl;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.Resource;

/**
 * Sends a jms message built from the transaction and optionally waits
 * synchronously for a reply on a reply queue.
 * 
 */
public class JmsPlugin extends AbstractPlugin<Void> {

    /**
     * Boolean key, default false, forwarded unchanged to the message builder.
     */
    private static final String CFG_SORTED_VARIABLES = "SortedVariables";

    private final JmsMessageSender mJmsMessageSender;

    private final boolean mIsReply;
    private final String[] mTouchedVariables;

    public JmsPlugin(PluginConfiguration cfg) throws ConfigurationException, InterruptedException {

        // The public constructor uses the pooled JmsFactoryImpl; the protected one lets a
        // different factory be supplied.
        this(cfg, JmsFactoryPool.get(JmsFactoryImpl.class));
    }

    protected JmsPlugin(PluginConfiguration cfg, JmsFactory jmsFactory) throws ConfigurationException, InterruptedException {

        super(cfg);

        // Reply mode depends only on whether the factory finds a reply destination name in the
        // configuration.
        mIsReply = jmsFactory.getReplyDestinationName(cfg, false) != null;

        JmsMessageBuilder jmsMessageBuilder = jmsFactory.createJmsMessageBuilder(
                cfg, false);
        jmsMessageBuilder.setSortedVariables(cfg.getValue(CFG_SORTED_VARIABLES, false));
        jmsMessageBuilder.setLogPrefix(mLogMsgPrefix);
        // Captured once, so that onProcess marks exactly these variables consumed after each send.
        mTouchedVariables = jmsMessageBuilder.getVariables();
        for (Resource resource : jmsMessageBuilder.getResources())
            registerResource(resource);

        // Stays null when no reply is expected, and the sender is then built without a reader.
        JmsMessageReader jmsMessageReader = null;
        if (mIsReply) {
            jmsMessageReader = jmsFactory
                    .createJmsMessageReader(cfg, true);
            jmsMessageReader.setLogPrefix(mLogMsgPrefix);
            for (Resource resource : jmsMessageReader.getResources())
                registerResource(resource);
        }

        try {
            mJmsMessageSender = new JmsMessageSender(cfg, mLogMsgPrefix, jmsFactory, jmsMessageBuilder,
                    jmsMessageReader);
        } catch (JmsException exc) {
            // Sender setup errors surface as configuration errors, so a broken JMS setup fails
            // plugin creation.
            throw new ConfigurationException(exc.getMessage());
        }
        mJmsMessageSender.start();
    }

    @Override
    public Void onProcess(Transaction trx) throws CheckedPluginException, InterruptedException {

        // doSend lets the sender skip a transaction; in that case nothing is consumed and the
        // property is not touched.
        if (!mJmsMessageSender.doSend(trx))
            return null;

        // Saved here and restored in finally, so any change to NoResponse made while sending or
        // handling errors is undone when this call returns.
        Object noResponseProperty = trx.getProperty("NoResponse");
        try {

            if (mIsReply) {
                try {
                    mJmsMessageSender.sendAndReceive(trx);
                } catch (JmsException exc) {
                    handleError(trx,
                            "could not send jms message or receive reply because of: "
                                    + exc.getMessage());
                }
            } else {
                try {
                    // Without a reply, put receives a read-only copy rather than the live
                    // transaction, which later plugins may keep changing.
                    mJmsMessageSender.put(trx.copy(Transaction.CopyStrategy.READ_ONLY));
                } catch (JmsException exc) {
                    handleError(trx, "could not send jms message because of: " + exc.getMessage());
                }
            }

            // Reached only when no exception escapes the send branch; the builder's variables are
            // then consumed whether or not handleError was called.
            for (String varName : mTouchedVariables)
                trx.setConsumed(varName);
        } finally {
            trx.setProperty("NoResponse", noResponseProperty);
        }

        return null;
    }

    @Override
    public void terminate() {
        super.terminate();
        // Only the model terminates the jmsMessageSender; copies share it.
        if (this == mModel && mJmsMessageSender != null)
            mJmsMessageSender.terminate();
    }
}
