/*
 * Passes XSLT warnings, errors and fatal errors to the logger at matching debug levels. Each entry
 * includes the exception's message and location and is tagged with the configured log prefix. None
 * of the three methods rethrows; they only log.
 */
package com.brirodor.server.io.xml;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.util.Copyable;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public class XsltErrorListener implements ErrorListener, Copyable<XsltErrorListener> {

    private static final Logger LOG = Logger.getLogger(XsltErrorListener.class);
    
    /**
     * Stays null until setLogPrefix is called.
     */
    private String mLogPrefix;
    
    public void setLogPrefix(String prefix) {
        mLogPrefix = prefix;
    }
    
    @Override
    public XsltErrorListener copy() {
        // The copy starts with the same prefix string; a later setLogPrefix on either object does
        // not affect the other.
        try { return (XsltErrorListener)super.clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
    }
    
    @Override
    public void warning(TransformerException exception) throws TransformerException {
        LOG.log(mLogPrefix, LogCode.DBG_WARN, new Object[] { exception.getMessageAndLocation() });
    }
    
    @Override
    public void error(TransformerException exception) throws TransformerException {
        LOG.log(mLogPrefix, LogCode.DBG_ERROR, new Object[] { exception.getMessageAndLocation() });
    }
    
    @Override
    public void fatalError(TransformerException exception) throws TransformerException {
        LOG.log(mLogPrefix, LogCode.DBG_FATAL, new Object[] { exception.getMessageAndLocation() });
    }
    
}
