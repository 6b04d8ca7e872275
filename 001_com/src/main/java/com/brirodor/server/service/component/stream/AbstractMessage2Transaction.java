package com.brirodor.server.service.component.stream;

import com.elsatra.profile.Profile;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.DataFormatIOException;
import com.brirodor.server.io.common.IgnoredMessageTypeException;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.project.ServerProject;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.project.ServerProjectPoolEvent;
import com.brirodor.server.project.ServerProjectPoolEventListener;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentEOFException;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.ComponentIOException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.MessageStream;
import com.brirodor.server.service.component.core.MessageStreamComponentException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

/**
 * Converts byte messages of a message stream into transactions and
 * writes transaction responses back as byte messages onto the
 * originating message stream, e.g. ISO8583 messages.
 * <p>
 * Reader and writer are created by subclasses from the given profile.
 */
public abstract class AbstractMessage2Transaction extends AbstractComponent<MessageStream, Transaction> 
                                                  implements ServerProjectPoolEventListener {

    /**
     * Transaction property name for the originating MessageStream,
     * which is set if responses are sent back.
     */
    private static final String TRX_PROPERTY_MSG_STREAM
        = "MessageStream";
    
    /**
     * Project names referred to by this component.
     */
    private final Set<String> mServerProjects;
    
    /**
     * The originally constructed instance, shared by all copies,
     * so that only it unregisters from the server project pool.
     */
    private final AbstractMessage2Transaction mModel;
    
    /**
     * Reader processing byte message stream.
     */
    protected TransactionReader mReader;

    /**
     * Writer processing byte message stream.
     */
    protected TransactionWriter mWriter;

    /**
     * Performance counter for the request.
     */
    private PerformanceCounter mRequestPerformanceCounter;
    
    /**
     * Performance counter for the response.
     */
    private PerformanceCounter mResponsePerformanceCounter;
    
    /**
     * Count of read records.
     */
    private long mCount;

    /**
     * Skip count for recovery.
     */
    private long mSkip;


    /**
     * Constructor.
     * 
     * @param  config  configuration
     * @param  profile message-to-transaction and transaction-to-message profile
     * @param  parent  parent component
     * @throws ConfigurationException if a configuration error occurs
     */
    public
    AbstractMessage2Transaction(Configuration config, 
                                String profile,
                                Component<Transaction,?,?> parent)
        throws ConfigurationException {
        super(config, parent);

        // create stream reader
        Configuration profileConfig;
        try {
            Profile profileObj = new Profile(profile);
            // The profile is turned into one configuration under this component's name, used by
            // both the reader and the writer.
            profileConfig = Configuration.valueOf(config.getName(), profileObj, "");
        }
        catch(IOException ex) {
            // Read errors and parse errors in the profile both fail construction as a
            // configuration error.
            throw new ConfigurationException(ex.getMessage());
        }
        catch(ParseException ex) {
            throw new ConfigurationException(ex.getMessage());
        }
        // This is called from this constructor, before any subclass fields are initialized.
        // Implementations must rely only on the given configuration.
        mReader = createTrxStreamReader(profileConfig);
        
        // create stream writer
        mWriter = createTrxStreamWriter(profileConfig);
        
        // create performance counters for request and response
        mRequestPerformanceCounter = createPerformanceCounter("request");
        mResponsePerformanceCounter = createPerformanceCounter("response");

        // add server project dependencies if existing, i.e. exception if not
        ServerProjectPool serverProjectPool = ServerProjectPool.getInstance();
        // Every project the reader refers to must already exist in the pool, otherwise
        // construction fails.
        mServerProjects = mReader.getProjectNames();
        for (String name : mServerProjects) {
            if (!serverProjectPool.exists(name)) {
                throw new ConfigurationException("Server project '" + name + "' not found");
            }
        }
        
        // receive server project pool events to check whether
        // still correct
        mModel = this;
        // Only this original instance is registered; terminate() removes only this one.
        ServerProjectPool.addEventListener(mModel);
    }


    @Override
    public AbstractMessage2Transaction copy() {
        // The reader, writer and counters are copied so that each copy keeps its own reading,
        // writing and timing state.
        AbstractMessage2Transaction copy = (AbstractMessage2Transaction) super.copy();
        copy.mReader = mReader.copy();
        copy.mWriter = mWriter.copy();
        copy.mRequestPerformanceCounter = mRequestPerformanceCounter.copy();
        copy.mResponsePerformanceCounter = mResponsePerformanceCounter.copy();
        return copy;
    }


    /**
     * Creates the transaction reader.
     * @param config reader configuration
     * @return transaction reader instance
     * @throws ConfigurationException if a configuration error occurs
     */
    protected abstract TransactionReader createTrxStreamReader(Configuration config)
    	throws ConfigurationException;

    
    /**
     * Creates the transaction writer.
     * @param config writer configuration
     * @return transaction writer instance
     * @throws ConfigurationException if a configuration error occurs
     */
    protected abstract TransactionWriter createTrxStreamWriter(Configuration config)
    	throws ConfigurationException;
    

    @Override
    public void handleProperty(Object key, Object value) throws ComponentException {
        super.handleProperty(key, value);
        if (key == ComponentProperties.skipRecords) {
            // This is the number of leading messages to read and drop on recovery.
            mSkip = (Long) value;
        }
        if (key == ComponentProperties.clientName) {
            // This runs after super.handleProperty(), so the reader and writer take over the
            // prefix current for the client.
            mReader.setLogPrefix(mLogPrefix);
            mWriter.setLogPrefix(mLogPrefix);
        }
    }


    @Override
    public void request(MessageStream messageStream)
           throws ComponentException {
        // return with exception if the thread has been interrupted
        if (mIsInterrupted) throw new InterruptedComponentException(Math.max(mCount, mSkip));

        // The count is raised before reading, so dropped, ignored and malformed messages count
        // too.
        ++mCount;
        mRequestPerformanceCounter.start();
        
        /**
         * Owned transaction, which will normally be passed 
         * to the child for a child to decide on its ownership.
         * Set to NULL if no longer owned.
         */
        Transaction transaction = new Transaction();
        try {
            // Every message is read, even one that is skipped, so the stream advances past it.
            mReader.read(messageStream.getInputStream(), transaction);
            
            // skip messages already processed before recovery
            if (mCount > mSkip) {
                // add stream reference if a response is to be sent back
                if (mSendResponse) {
                    // The stream is stored so response() can write back onto the stream the
                    // request came from.
                    transaction.setProperty(TRX_PROPERTY_MSG_STREAM, messageStream);
                }

                // pass the transaction to the child
                mRequestPerformanceCounter.stop();
                mChild.request(transaction);
                transaction = null; // now owned by the child
            }
        } catch (IgnoredMessageTypeException e) {
            // message is ignored
        } catch (DataFormatException e1) {
            // A malformed message is logged and dropped. Its transaction is terminated, and the
            // next message can still be read.
            log(LogCode.SRV_1513, e1.getMessage());
        } catch (DataFormatIOException e2) {
            throw new MessageStreamComponentException(e2.getMessage());
        } catch (EOFException eof) {
            // EOFException is an IOException, so this clause must stay before the IOException
            // clause to be reported as end of stream.
            throw new ComponentEOFException(eof.getMessage());
        } catch (IOException ex) {
            throw new ComponentIOException(ex.getMessage());
        } catch (InterruptedComponentException e) {
            // A negative record number means the thrower did not know it, so this component's
            // count is filled in.
            if (e.getRecNo() < 0) e.setRecNo(mCount);
            throw e;
        } finally {
            // Here the transaction is terminated when the message was skipped, ignored or failed.
            if (transaction != null) {
                // dispose all objects associated with the
                // transaction if it was not passed on
                transaction.terminate();
            }
        }
    }

    
    @Override
    public void response(Transaction transaction) throws ComponentException
    {
        // write byte message stream if not set to "no response"
        if (mSendResponse 
            && !Boolean.TRUE.equals(transaction.getProperty("NoResponse")) 
            && mWriter.doWrite(transaction))
        {
            try {
                mResponsePerformanceCounter.start();
                // request() sets this property only when mSendResponse is true, which is the same
                // condition checked above.
                MessageStream messageStream =
                    (MessageStream)transaction.getProperty(TRX_PROPERTY_MSG_STREAM);
                mWriter.write(messageStream.getOutputStream(), transaction);
                // The parent receives the stream only after the response has been written to it.
                mParent.response(messageStream);
                mResponsePerformanceCounter.stop();
            } catch(DataFormatException e) {
                log(LogCode.SRV_1521, e.getMessage());
            } catch (IOException e) {
                throw new ComponentException(e.getMessage());
            }
        }
        // dispose all objects associated with the transaction
        transaction.terminate();
    }


    @Override
    public void finish() throws ComponentException {
        try {
            super.finish();
        } finally {
            mCount = 0;
            mSkip = 0;
            // The counters are logged even if super.finish() throws.
            mRequestPerformanceCounter.log();
            mResponsePerformanceCounter.log();
        }
    }


    @Override
    public void terminate() {
        try {
            super.terminate();
        } finally {
            // only the original instance unregisters from the server project pool
            if (this == mModel) {
                // Copies never unregister; the listener stays until the original instance is
                // terminated.
                ServerProjectPool.removeEventListener(this);
            }
        }
    }


    @Override
    public void onEvent(ServerProjectPoolEvent eventType, Map<String, ServerProject> serverProjects)
                  throws EventException {
        switch(eventType) {
            // The update is vetoed by throwing if any referenced project is absent from the new
            // project map. Other events are ignored.
            case BEFORE_UPDATE:
                // throw exception if there is a project name this
                // component refers to that is now missing
                for (String name : mServerProjects) {
                    if (!serverProjects.containsKey(name)) {
                        throw new EventException("the server project '" + name + "' is used by [" + mServiceName + "] "
                                                 + "and cannot be deleted");
                    }
                }
                break;
            default:
                // ignore
        }
    }
}
