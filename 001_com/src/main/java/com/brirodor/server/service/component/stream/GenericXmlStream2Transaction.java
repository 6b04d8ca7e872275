/*
 * Converts an XML request stream into transactions for a child component and writes the child's
 * responses back as XML. request reads the input with a StAX reader and tracks the open element
 * path as a chain of Node objects. It turns attributes and element text into values held in a
 * stack of Document scopes, which open at transaction group roots and transaction roots. Each
 * closed transaction root becomes a Transaction passed to the child, and the botEvent and eotEvent
 * properties carry the values found outside transactions. Responses arrive through response and go
 * to the writer that request opened; request writes the prefix first and, after the child
 * finishes, the postfix.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.ProdInfoUtils;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.Revision;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.xml.Rss310XmlTransactionWriter;
import com.brirodor.server.io.xml.Rss410XmlTransactionWriter;
import com.brirodor.server.io.xml.TemplateXmlTransactionWriter;
import com.brirodor.server.io.xml.XsltDefaultXmlTransactionWriter;
import com.brirodor.server.io.xml.XsltXmlTransactionWriter;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerFactoryConfigurationError;

/**
 * Generic XML stream to transaction converter.
 */
public class GenericXmlStream2Transaction
    extends AbstractComponent<ComponentStream, Transaction>
{

    /**
     * Configuration keys, read once in the constructor. The path-valued ones (Project,
     * CucRevision, TransactionRoot, TransactionId, VariableName, VariableValue, Exclude,
     * TransactionGroupRoots) name elements or attributes by their dotted full path from the
     * document root, and they are matched without regard to case.
     */
    private static final String CFG_PROJECT              = "Project";
    private static final String CFG_CUC_REVISION         = "CucRevision";
    private static final String CFG_TRANSACTION_GROUP_ROOTS = "TransactionGroupRoots";
    private static final String CFG_TRANSACTION_ROOT     = "TransactionRoot";
    private static final String CFG_TRANSACTION_ID       = "TransactionId";
    private static final String CFG_VARIABLE_NAME        = "VariableName";
    private static final String CFG_VARIABLE_VALUE       = "VariableValue";
    private static final String CFG_EXCLUDE              = "Exclude";
    private static final String CFG_VALID_NAMESPACE      = "ValidNamespace";
    private static final String CFG_VARIABLE_NAME_STRATEGY = "VariableNameStrategy";
    private static final String CFG_MAX_VARIABLES        = "MaxVariables";
    private static final String CFG_RESPONSE_ENCODING    = "ResponseEncoding";

    /**
     * Keys that choose and shape the response writer; ResponseTransactionRoot and
     * ResponseVariableRoot are used only by the TEMPLATE writer.
     */
    private static final String CFG_RESPONSE_TRANSACTION_ROOT = "ResponseTransactionRoot";
    private static final String CFG_RESPONSE_VARIABLE_ROOT    = "ResponseVariableRoot";
    private static final String CFG_RESPONSE_STREAM_NAME = "ResponseStreamName";
    private static final String CFG_RESPONSE_XSLT_FILE   = "ResponseXsltFile";
    private static final String CFG_RESPONSE_TEMPLATE_FILE = "ResponseTemplateFile";
    private static final String CFG_NO_SERVER_VERSION    = "NoServerVersion";
    private static final String CFG_SORTED_VARIABLES     = "SortedVariables";

    /**
     * Encoding handed to every writer at construction, and the last fallback for the response
     * charset chosen per request.
     */
    private static final String DEF_RESPONSE_ENCODING    = "UTF-8";

    //==========================================================================
    // Variable Name Strategies
    //==========================================================================

    /**
     * Determines how variable names are built.
     */
    private static enum VariableNameStrategy
    {
        /**
         * Dotted path relative to the nearest transaction root, variable root or group root, with
         * repeated siblings numbered in parentheses.
         */
        DEFAULT
        {
            // Walks up the parent chain recursively. The walk stops at a group root, whose name is
            // kept, or just below a transaction or variable root, whose name is dropped. With
            // transaction root Req.Trx, the second of two Addr elements and its child Street give
            // Addr(2).Street, while an only Addr gives Addr.Street.
            public String buildName( Node node )
            {
                // A group root never gets an index suffix, even when it repeats.
                final String name = node.mIndex == 0 || node.mIsTransactionGroupRoot
                    ? node.mName
                    : node.mName + '(' + node.mIndex + ')';

                return node.mParent == null
                    || node.mIsTransactionGroupRoot
                    || node.mParent.mIsTransactionRoot || node.mParent.mIsVariableRoot
                    ? name
                    : buildName( node.mParent ) + '.' + name;
            }
        },

        /**
         * Upper-case, underscore-joined variant prefixed with IDVAR_, with indices appended
         * without parentheses and unsupported characters replaced.
         */
        IDVAR
        {
            public String buildName( Node node )
            {
                // Example: a child e-mail of the second Addr under the transaction root yields
                // ADDR2_E-MAIL here, which the loop turns into ADDR2_E_MAIL and the return into
                // IDVAR_ADDR2_E_MAIL.
                String name = getName( node );
                final char[] nameData = name.toCharArray();
                final int nameLength = nameData.length;

                // Only underscores, ASCII capitals and digits survive; any other character,
                // including non-ASCII letters and punctuation such as '-', becomes an underscore.
                for( int i = 0; i < nameLength; i++ )
                {
                    if( nameData[i] == '_' ) continue;

                    if( nameData[i] >= 'A' && nameData[i] <= 'Z' ) continue;

                    if( nameData[i] >= '0' && nameData[i] <= '9' ) continue;

                    nameData[i] = '_';
                }
                name = new String( nameData );

                return "IDVAR_" + name;
            }

            // Uses the same walk and stop rules as DEFAULT.buildName, but upper-cases each
            // segment, appends an index directly (ADDR2) and joins segments with '_'.
            private String getName( Node node )
            {
                final String name = node.mIndex == 0 || node.mIsTransactionGroupRoot
                    ? node.mName.toUpperCase()
                    : node.mName.toUpperCase() + node.mIndex;

                return node.mParent == null
                    || node.mIsTransactionGroupRoot
                    || node.mParent.mIsTransactionRoot || node.mParent.mIsVariableRoot
                    ? name
                    : getName( node.mParent ) + '_' + name;
            }
        };

        /**
         * Builds the variable name for a node; Node.getVarName caches the result, so it runs at
         * most once per node.
         */
        public abstract String buildName( Node node );
    }

    //==========================================================================
    // Response Streams
    //==========================================================================

    private static enum ResponseType
    {
        /**
         * Chosen by ResponseStreamName, matched after upper-casing; the constructor maps each
         * constant to one TransactionWriter implementation.
         */
        RSS410,
        RSS310,
        XSLT,
        TEMPLATE
    }

    //==========================================================================
    // Private Fields
    //==========================================================================

    private final String mCfgProject;
    private final String mCfgCucRevision;
    /**
     * Case-insensitive set of full paths that open a nested Document scope; it is null when none
     * are configured, which Node treats as no group roots.
     */
    private final Set<String> mCfgTransactionGroupRoots;
    private final String mCfgTransactionRoot;
    private final String mCfgTransactionId;
    private final String mCfgVariableName;
    private final String mCfgVariableValue;
    /**
     * Case-insensitive set of full paths whose elements, with everything inside them, request
     * skips; it is null when the list is empty.
     */
    private final Set<String> mCfgExclude;
    /**
     * Tested with find, so it only has to match part of the root's namespace URI; null disables
     * the check.
     */
    private final Pattern mCfgValidNamespace;
    private final VariableNameStrategy mCfgVariableNameStrategy;
    /**
     * Upper bound on the values in a single Document, inherited ones included; exceeding it aborts
     * the request.
     */
    private final int mCfgMaxVariables;
    /**
     * Optional fixed charset for responses; when it is null, request falls back to the input's
     * encoding or UTF-8.
     */
    private final String mCfgResponseEncoding;

    private final String mCfgResponseTransactionRoot;
    private final String mCfgResponseVariableRoot;
    private final ResponseType mCfgResponseStreamName;
    private final String mCfgResponseXsltFileName;
    private final String mCfgResponseTemplateFileName;
    
    private final boolean mCfgNoServerVersion;

    /**
     * Shared by all requests of this instance and configured to refuse external entities.
     */
    private final XMLInputFactory mXmlInputFactory;
    private TransactionWriter mResponseWriter;

    /**
     * Open only while request runs: it is set at the start when responses are sent and reset to
     * null in request's finally, which the assert at the top of request relies on.
     */
    private Writer mOutputWriter;

    /**
     * Number of leading transactions to consume without passing them on; set through the
     * skipRecords property and reset by finish.
     */
    private long mSkip;

    /**
     * The request counter runs from a transaction root's start to just before the child is called,
     * so child time is excluded; the response counter covers each written response.
     */
    private PerformanceCounter mRequestPerformanceCounter;
    private PerformanceCounter mResponsePerformanceCounter;

    //==========================================================================
    // Constructor
    //==========================================================================

    /**
     * Constructs an instance of this class.
     *
     * @param   cfg         the configuration
     * @param   parent      the parent component
     *
     * @throws  ConfigurationException
     *                      if the configuration is invalid
     */
    public GenericXmlStream2Transaction( Configuration cfg, Component<Transaction, ?, ?> parent ) throws ConfigurationException
    {
        super( cfg, parent );

        mCfgProject = cfg.getTrimmedValue( CFG_PROJECT );

        mCfgCucRevision = cfg.getTrimmedValue( CFG_CUC_REVISION );

        // Group roots and exclusions become case-insensitive TreeSets, so contains matches full
        // paths regardless of case; an empty list leaves the field null.
        String[] values = cfg.getTrimmedCsvValues( CFG_TRANSACTION_GROUP_ROOTS );

        if( values.length > 0 )
        {
            mCfgTransactionGroupRoots = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );

            mCfgTransactionGroupRoots.addAll( Arrays.asList( values ) );
        }
        else
        {
            mCfgTransactionGroupRoots = null;
        }

        // Only the transaction root is read as required here; VariableValue becomes required only
        // when VariableName is set.
        mCfgTransactionRoot = cfg.getTrimmedRequiredValue( CFG_TRANSACTION_ROOT );

        mCfgTransactionId = cfg.getTrimmedValue( CFG_TRANSACTION_ID );

        mCfgVariableName = cfg.getTrimmedValue( CFG_VARIABLE_NAME );

        // The two paths work as a pair: the element or attribute at VariableName supplies a
        // variable's name, and the value at VariableValue supplies its value.
        mCfgVariableValue = (mCfgVariableName == null)
            ? null
            : cfg.getTrimmedRequiredValue( CFG_VARIABLE_VALUE );

        values = cfg.getTrimmedCsvValues( CFG_EXCLUDE );

        if( values.length > 0 )
        {
            mCfgExclude = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );

            mCfgExclude.addAll( Arrays.asList( values ) );
        }
        else
        {
            mCfgExclude = null;
        }

        String str = cfg.getTrimmedValue( CFG_VALID_NAMESPACE );

        try
        {
            // An invalid pattern is reported as a configuration error that names the key, instead
            // of surfacing as a PatternSyntaxException.
            mCfgValidNamespace = (str == null) ? null : Pattern.compile( str );
        }
        catch( PatternSyntaxException ex )
        {
            throw new ConfigurationException( "invalid regular expression '" + str + "' from " + CFG_VALID_NAMESPACE );
        }

        // Defaults to 1000 values per Document.
        mCfgMaxVariables = cfg.getValue( CFG_MAX_VARIABLES, 1000 );

        mCfgResponseEncoding = cfg.getTrimmedValue( CFG_RESPONSE_ENCODING );

        mCfgResponseXsltFileName = cfg.getTrimmedValue( CFG_RESPONSE_XSLT_FILE );

        mCfgResponseTemplateFileName = cfg.getTrimmedValue( CFG_RESPONSE_TEMPLATE_FILE );

        // Configuring a template file switches the default response type from RSS410 to TEMPLATE;
        // an explicit ResponseStreamName still takes precedence.
        str = cfg.getTrimmedValue(
            CFG_RESPONSE_STREAM_NAME,
            (mCfgResponseTemplateFileName == null) ? ResponseType.RSS410.name() : ResponseType.TEMPLATE.name()
        );

        try
        {
            // Upper-casing makes the name case-insensitive, so rss310 selects RSS310.
            mCfgResponseStreamName = ResponseType.valueOf( str.toUpperCase() );
        }
        catch( IllegalArgumentException ex )
        {
            throw new ConfigurationException( "unknown value '" + str + "' for " + CFG_RESPONSE_STREAM_NAME );
        }

        mCfgResponseTransactionRoot = cfg.getTrimmedValue( CFG_RESPONSE_TRANSACTION_ROOT );

        mCfgResponseVariableRoot = cfg.getTrimmedValue( CFG_RESPONSE_VARIABLE_ROOT );

        str = cfg.getTrimmedValue( CFG_VARIABLE_NAME_STRATEGY );

        try
        {
            // Unlike the response type, the strategy name is not upper-cased and must match
            // DEFAULT or IDVAR exactly; an absent value means DEFAULT.
            mCfgVariableNameStrategy = (str == null) ? VariableNameStrategy.DEFAULT : VariableNameStrategy.valueOf( str );
        }
        catch( IllegalArgumentException ex )
        {
            throw new ConfigurationException( "unknown value '" + str + "' for " + CFG_VARIABLE_NAME_STRATEGY );
        }

        mCfgNoServerVersion = cfg.getValue( CFG_NO_SERVER_VERSION, false );

        // NoServerVersion leaves the build passed to the RSS and template writers null.
        final String serverVersion = mCfgNoServerVersion ? null : ProdInfoUtils.getServerVersion();

        // The build is the text between the first '(' and the first ')' of the version string, so
        // a version of the form name (build) yields build.
        final String serverBuild = (serverVersion == null)
            ? null
            : serverVersion.substring( serverVersion.indexOf( "(" ) + 1, serverVersion.indexOf( ")" ) );

        mXmlInputFactory = XMLInputFactory.newInstance();

        // do not resolve external entities in incoming requests
        mXmlInputFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );

        // Every writer gets the UTF-8 default here; request overrides it through setCharset before
        // writing the prefix.
        switch( mCfgResponseStreamName )
        {
            case RSS410:
            {
                mResponseWriter = new Rss410XmlTransactionWriter( serverBuild, DEF_RESPONSE_ENCODING );

                break;
            }
            case RSS310:
            {
                mResponseWriter = new Rss310XmlTransactionWriter( serverBuild, DEF_RESPONSE_ENCODING );

                break;
            }
            case XSLT:
            {
                // The XSLT writers receive a fixed RSResponse wrapper whose XML declaration holds
                // a literal ${ENCODING} placeholder rather than a concrete charset.
                final String xsltHeader =
                    (new StringBuilder())
                        .append( "<?xml version=\"1.0\" encoding=\"${ENCODING}\"?>\n" )
                        .append( "<RSResponse>\n" )
                        .toString();
                final String xsltFooter = "</RSResponse>";

                // Without ResponseXsltFile the default XSLT writer is used; otherwise the file
                // name is passed along with this component's configuration name.
                mResponseWriter = (mCfgResponseXsltFileName == null)
                    ? new XsltDefaultXmlTransactionWriter( DEF_RESPONSE_ENCODING, xsltHeader, xsltFooter )
                    : new XsltXmlTransactionWriter( cfg.getName(), mCfgResponseXsltFileName, DEF_RESPONSE_ENCODING, xsltHeader, xsltFooter );

                break;
            }
            case TEMPLATE:
            {
                mResponseWriter = new TemplateXmlTransactionWriter(
                        mCfgResponseTemplateFileName, mCfgResponseTransactionRoot, mCfgResponseVariableRoot,
                        serverBuild, DEF_RESPONSE_ENCODING
                    );

                break;
            }
            default:
            {
                throw new ConfigurationException( "unknown ResponseStreamName: " + mCfgResponseStreamName );
            }
        }

        // Responses sort their variables only when SortedVariables is set.
        mResponseWriter.setSortedVariables(cfg.getValue(CFG_SORTED_VARIABLES, false));

        mRequestPerformanceCounter = createPerformanceCounter( "request" );
        mResponsePerformanceCounter = createPerformanceCounter( "response" );
    }

    //==========================================================================
    // Public Methods
    //==========================================================================

    public GenericXmlStream2Transaction copy()
    {
        // The copy gets its own response writer and performance counters in place of this
        // instance's; its other fields are whatever super.copy gives.
        GenericXmlStream2Transaction copy = (GenericXmlStream2Transaction) super.copy();

        copy.mResponseWriter = mResponseWriter.copy();

        copy.mRequestPerformanceCounter = mRequestPerformanceCounter.copy();
        copy.mResponsePerformanceCounter = mResponsePerformanceCounter.copy();

        return copy;
    }

    public void handleProperty( Object name, Object value ) throws ComponentException
    {
        super.handleProperty( name, value );

        // Besides forwarding to the superclass, this remembers the skip count; request also sends
        // its botEvent and eotEvent through this method.
        if( name == ComponentProperties.skipRecords )
        {
            mSkip = ((Long) value).longValue();
        }
    }

    public void request( ComponentStream compStream ) throws ComponentException
    {
        // Allows only one request at a time per instance; the finally below resets the writer.
        assert( mOutputWriter == null );

        // Counts the transaction roots seen in this request, skipped ones included; the skip test
        // and the interrupt record numbers both use it.
        long recNo = 0;

        try
        {
            final XMLStreamReader xsr = mXmlInputFactory.createXMLStreamReader( compStream.getInputStream() );
            String encoding = null;

            if( mSendResponse )
            {
                // Response charset precedence: the configured ResponseEncoding, then the input
                // encoding the reader reports, then UTF-8.
                encoding = (mCfgResponseEncoding != null)
                    ? mCfgResponseEncoding
                    : (xsr.getEncoding() != null)
                    ? xsr.getEncoding()
                    : DEF_RESPONSE_ENCODING;
                mOutputWriter = new OutputStreamWriter( compStream.getOutputStream(), encoding );
            }

            // An input with no events skips everything below; the finally still finishes the child
            // and writes the postfix if a writer was opened.
            if( xsr.hasNext() )
            {
                // Reads one event ahead: evtType holds the current event, and the loop processes
                // it before advancing, so the final event, normally the end of the document, is
                // never processed.
                int evtType = xsr.next();

                // The namespace is tested on this first event, which is the root element when
                // nothing precedes it. A missing namespace is tested as the empty string, so a
                // pattern such as ^$ admits only documents without a namespace.
                if( mCfgValidNamespace != null )
                {
                    final String namespace = (xsr.getNamespaceURI() == null) ? "" : xsr.getNamespaceURI();

                    if( !mCfgValidNamespace.matcher( namespace ).find() )
                    {
                        throw new ComponentException( "prohibited default namespace detected: '" + namespace + '\'' );
                    }
                }

                // The prefix is written only after the namespace check passes.
                if( mOutputWriter != null )
                {
                    mResponseWriter.setCharset( encoding );

                    mResponseWriter.writePrefix( mOutputWriter );
                }

                // contentBuf gathers the current element's text and node is the innermost open
                // element. document is the innermost value scope; the outer Document(null)
                // collects values outside every transaction. varNode is a pending variable name,
                // and excluded is the full path of the subtree being skipped.
                final StringBuilder contentBuf = new StringBuilder();
                Document document = new Document( null );
                Node node = null;
                Node varNode = null;
                String excluded = null;

                while( xsr.hasNext() )
                {
                    switch( evtType )
                    {
                        case XMLStreamConstants.START_ELEMENT:
                        {
                            // The Node is created even inside an excluded subtree, so the path
                            // stays balanced with END_ELEMENT and excluded elements still count
                            // toward sibling indices.
                            node = new Node( node, xsr.getName().getLocalPart() );

                            if( excluded == null )
                            {
                                // Only the outermost excluded element is recorded; its descendants
                                // are not examined until it closes.
                                if( mCfgExclude != null && mCfgExclude.contains( node.mFullName ) )
                                {
                                    excluded = node.mFullName;
                                }
                                else
                                {
                                    // A transaction root opens a child scope that starts with a
                                    // copy of the enclosing values, project and revision; the
                                    // timer runs from here until just before the child is called.
                                    if( node.mIsTransactionRoot )
                                    {
                                        mRequestPerformanceCounter.start();

                                        document = new Document( document );
                                    }
                                    else if( node.mIsTransactionGroupRoot )
                                    {
                                        // A group root opens a scope in the same way, so values
                                        // inside it are shared by every transaction nested within
                                        // it.
                                        document = new Document( document );
                                    }

                                    // Attributes are handled at once as values under the path
                                    // element.attribute. When the element is a root they go into
                                    // its new scope, so a transaction root's attributes belong to
                                    // that transaction.
                                    final int attrCount = xsr.getAttributeCount();

                                    if( attrCount > 0 )
                                    {
                                        for( int i = 0; i < attrCount; i++ )
                                        {
                                            varNode = handleValue(
                                                document,
                                                new Node( node, xsr.getAttributeLocalName( i ) ),
                                                xsr.getAttributeValue( i ),
                                                varNode
                                            );
                                        }
                                    }
                                    // Clearing here drops any text that came before this child:
                                    // for <a>x<b>y</b>z</a>, a gets only z.
                                    contentBuf.setLength( 0 );
                                }
                            }
                            break;
                        }
                        case XMLStreamConstants.CHARACTERS:
                        case XMLStreamConstants.CDATA:
                        {
                            if( excluded == null )
                            {
                                contentBuf.append( xsr.getText() );
                            }
                            break;
                        }
                        case XMLStreamConstants.END_ELEMENT:
                        {
                            // Inside an excluded subtree, only the closing of the excluded element
                            // itself ends the skip.
                            if( excluded != null )
                            {
                                if( excluded.equalsIgnoreCase( node.mFullName ) )
                                {
                                    excluded = null;
                                }
                            }
                            else
                            {
                                if( node.mIsTransactionRoot )
                                {
                                    // For the first transaction only, while recNo is still 0, the
                                    // values collected in the enclosing scope before this root
                                    // opened are sent as botEvent; a repeated name keeps its last
                                    // value.
                                    if( recNo == 0 )
                                    {
                                        final Map<String,String> vars = new HashMap<String,String>( document.mParent.mNodeValues.size(), 1.0f );

                                        for( Node nd: document.mParent.mNodeValues )
                                        {
                                            vars.put( nd.getVarName(), nd.mValue );
                                        }
                                        handleProperty( ComponentProperties.botEvent, vars );
                                    }

                                    // Interruption is checked once per transaction, before it is
                                    // counted; the reported record number is never below the skip
                                    // count.
                                    if( mIsInterrupted )
                                    {
                                        throw new InterruptedComponentException( recNo > mSkip ? recNo : mSkip );
                                    }
                                    recNo++;

                                    // Example: with mSkip 2, the first two transactions are
                                    // counted and dropped, and the third is sent with recNo 3.
                                    if( recNo > mSkip )
                                    {
                                        Transaction trnsct = new Transaction();

                                        try
                                        {
                                            // The project value sets both the project name and the
                                            // cuc name.
                                            if( document.mProject != null )
                                            {
                                                trnsct.setProjectName( document.mProject );
                                                trnsct.setCucName( document.mProject );
                                            }

                                            if( document.mCucRevision != null )
                                            {
                                                trnsct.setCucRevision( document.mCucRevision );
                                            }

                                            if( document.mTransactionId != null )
                                            {
                                                trnsct.setId( document.mTransactionId );
                                            }

                                            // Inherited values come first in the list, followed by
                                            // this transaction's own values in document order.
                                            for( Node nd: document.mNodeValues )
                                            {
                                                trnsct.maybeSet( nd.getVarName(), nd.mValue );
                                            }

                                            mRequestPerformanceCounter.stop();

                                            mChild.request( trnsct );

                                            // the child component now owns the transaction
                                            trnsct = null;
                                        }
                                        catch( InterruptedComponentException ex )
                                        {
                                            // When the child left the record number unset
                                            // (negative), it receives this transaction's number,
                                            // floored at the skip count.
                                            if( ex.getRecNo() < 0 )
                                            {
                                                ex.setRecNo( recNo > mSkip ? recNo : mSkip );
                                            }
                                            throw ex;
                                        }
                                        finally
                                        {
                                            // Reached only when building the transaction or
                                            // calling the child failed before the child took
                                            // ownership.
                                            if( trnsct != null )
                                            {
                                                trnsct.terminate();
                                            }
                                        }
                                    }

                                    // The transaction's scope is discarded whether or not it was
                                    // sent, so values collected after it go to the enclosing
                                    // scope.
                                    document = document.mParent;
                                }
                                else
                                {
                                    if( node.mIsTransactionGroupRoot )
                                    {
                                        document = document.mParent;
                                    }
                                    else
                                    {
                                        // Every other closing element, containers included,
                                        // becomes a value; a container's value is whatever text
                                        // follows its last child.
                                        varNode = handleValue( document, node, contentBuf.toString(), varNode );
                                    }
                                }
                                // Cleared so that the enclosing element's value does not include
                                // this child's text.
                                contentBuf.setLength( 0 );
                            }
                            // Runs even while excluding, matching the Node pushed for every
                            // START_ELEMENT.
                            node = node.mParent;
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    evtType = xsr.next();
                }

                // At this point document is back at the outermost scope, so eotEvent carries the
                // values outside every transaction, including those before the first one; a
                // repeated name keeps its last value.
                final Map<String,String> vars = new HashMap<String,String>( document.mNodeValues.size(), 1.0f );

                for( Node nd: document.mNodeValues )
                {
                    vars.put( nd.getVarName(), nd.mValue );
                }
                handleProperty( ComponentProperties.eotEvent, vars );
            }
        }
        catch( XMLStreamException ex )
        {
            throw new ComponentException( "could not parse XML request: " + ex.getMessage() );
        }
        catch( IOException ex )
        {
            throw new ComponentException( ex.getMessage() );
        }
        catch( TransformerFactoryConfigurationError ex )
        {
            throw new ComponentException( ex.getMessage() );
        }
        finally
        {
            // The child is finished and the postfix written even when parsing or a transaction
            // failed; an IOException here replaces any exception already propagating.
            try
            {
                mChild.finish();

                if( mSendResponse && mOutputWriter != null )
                {
                    mResponseWriter.writePostfix( mOutputWriter );
                }
            }
            catch( IOException ex )
            {
                throw new ComponentException( SysTool.getStackTrace( ex ) );
            }
            finally
            {
                mOutputWriter = null;
            }
        }
    }

    /**
     * Routes one value. A variable-name node yields a new pending Node named after the value,
     * which the caller keeps as varNode. Project, revision and id paths set fields of the scope,
     * the variable-value path completes the pending node, and anything else is stored under its
     * own path. Every case except the first returns null, so the name must be the last value
     * handled before its value, or varNode is null when the value arrives.
     */
    private Node handleValue( Document document, Node node, String value, Node varNode ) throws ComponentException
    {
        value = SysTool.trim2Null( value );

        // The pending Node hangs below the variable root, so under DEFAULT its variable name is
        // the value itself: <Name>Color</Name> followed by <Value>red</Value> gives Color=red.
        if( node.mIsVariableRoot )
        {
            return new Node( node, value );
        }

        if( mCfgProject != null && mCfgProject.equalsIgnoreCase( node.mFullName ) )
        {
            document.mProject = value;
        }
        else if( mCfgCucRevision != null && mCfgCucRevision.equalsIgnoreCase( node.mFullName ) )
        {
            // A null value clears any revision inherited from an enclosing scope.
            document.mCucRevision = (value == null) ? null : new Revision( value );
        }
        else if( mCfgTransactionId != null && mCfgTransactionId.equalsIgnoreCase( node.mFullName ) )
        {
            // The id is not inherited by nested scopes, so it must appear within the transaction
            // root, for example as one of its attributes.
            document.mTransactionId = value;
        }
        else if( mCfgVariableValue != null && mCfgVariableValue.equalsIgnoreCase( node.mFullName ) )
        {
            varNode.mValue = value;
            document.mNodeValues.add( varNode );

            // The limit counts inherited values too, so many values in an enclosing scope count
            // against every transaction inside it.
            if( document.mNodeValues.size() > mCfgMaxVariables )
            {
                throw new ComponentException(
                    "number of variables " + document.mNodeValues.size() + " exceeds " + CFG_MAX_VARIABLES + '=' + mCfgMaxVariables
                );
            }
        }
        else
        {
            node.mValue = value;
            document.mNodeValues.add( node );

            if( document.mNodeValues.size() > mCfgMaxVariables )
            {
                throw new ComponentException(
                    "number of variables " + document.mNodeValues.size() + " exceeds " + CFG_MAX_VARIABLES + '=' + mCfgMaxVariables
                );
            }
        }

        return null;
    }

    /**
     * Writes one response from the child to the writer that request opened, so it produces output
     * only while a request is running. This method takes ownership of the response and terminates
     * it once it has been written, or directly when responses are disabled.
     */
    public void response( Transaction response ) throws ComponentException
    {
        if( mSendResponse )
        {
            mResponsePerformanceCounter.start();

            try
            {
                mResponseWriter.write( mOutputWriter, response );
            }
            catch( DataFormatException ex )
            {
                throw new ComponentException( "could not format response: " + ex.getMessage() );
            }
            catch( IOException ex )
            {
                throw new ComponentException( "could not write response: " + SysTool.getMessageOrStackTrace( ex ) );
            }
            mResponsePerformanceCounter.stop();
        }
        response.terminate();
    }

    /**
     * Logs both counters and clears the skip count even when super.finish fails, so the next run
     * starts without skipping.
     */
    public void finish() throws ComponentException
    {
        try
        {
            super.finish();
        }
        finally
        {
            mSkip = 0;
            mRequestPerformanceCounter.log();
            mResponsePerformanceCounter.log();
        }
    }

    //==========================================================================
    // Inner Types
    //==========================================================================

    private static final class Document
    {
        /**
         * Values in collection order; this list becomes the transaction variables or event maps.
         * It starts as a copy of the parent's list, so later additions on either side stay
         * separate, while the Node objects themselves are shared.
         */
        private final List<Node> mNodeValues = new ArrayList<Node>();
        /**
         * Scope restored when the group or transaction root closes; null only for the outermost
         * scope.
         */
        private final Document mParent;
        private String mProject;
        private Revision mCucRevision;
        private String mTransactionId;

        /**
         * Copies the project and revision but not the transaction id, so each transaction must
         * supply its own id.
         */
        private Document( Document parent )
        {
            mParent = parent;

            if( parent != null )
            {
                mProject = parent.mProject;
                mCucRevision = parent.mCucRevision;

                for( Node nd: parent.mNodeValues )
                {
                    mNodeValues.add( nd );
                }
            }
        }

    }

    /**
     * One open element, one attribute or one pending variable name. The class is non-static so it
     * can read the component's root paths and naming strategy; the constructor fixes its full
     * path, root flags and sibling index.
     */
    private final class Node
    {
        private final Node mParent;
        /**
         * Most recent child for each local name, used to number repeated siblings; names are
         * matched case-sensitively here, unlike the configured path comparisons.
         */
        private final Map<String, Node> mNodeIndex = new HashMap<String,Node>();
        private final String mName;
        /**
         * Dotted path from the document root, such as Req.Trx.Addr.Street; every configuration
         * match uses it.
         */
        private final String mFullName;
        private final boolean mIsTransactionGroupRoot;
        private final boolean mIsTransactionRoot;
        private final boolean mIsVariableRoot;
        private String mVarName;
        private String mValue;
        /**
         * Sibling position; it stays 0 while the name is unique under its parent.
         */
        private int mIndex;

        private Node( Node parent, String name )
        {
            assert( name != null );

            mParent = parent;
            mName = name;
            mValue = null;

            if( mParent == null )
            {
                mFullName = name;
            }
            else
            {
                mFullName = mParent.mFullName + '.' + name;

                // Example: the first Addr gets 0; the second finds it, bumps it to 1 and takes 2;
                // the third finds the second (2) and takes 3.
                final Node sblNode = mParent.mNodeIndex.get( name );

                if( sblNode != null )
                {
                    if( sblNode.mIndex == 0 )
                    {
                        sblNode.mIndex = 1;
                    }
                    mIndex = sblNode.mIndex + 1;
                }
                // Registering this node makes it the sibling that the next node with the same name
                // finds.
                mParent.mNodeIndex.put( name, this );
            }
            // Root flags are fixed at creation by comparing the full path case-insensitively; a
            // path that is both a group root and the transaction root is handled by request as the
            // transaction root.
            mIsTransactionGroupRoot = mCfgTransactionGroupRoots != null
                && mCfgTransactionGroupRoots.contains( mFullName );
            mIsTransactionRoot = mCfgTransactionRoot != null
                && mCfgTransactionRoot.equalsIgnoreCase( mFullName );
            mIsVariableRoot = mCfgVariableName != null
                && mCfgVariableName.equalsIgnoreCase( mFullName );
        }

        /**
         * Computes the name lazily and caches it, so the name reflects the sibling index at the
         * time of the first call.
         */
        public String getVarName()
        {
            if( mVarName == null )
            {
                mVarName = mCfgVariableNameStrategy.buildName( this );
            }
            return mVarName;
        }
    }

}
