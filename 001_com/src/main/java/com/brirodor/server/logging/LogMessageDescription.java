package com.brirodor.server.logging;

import com.brirodor.shared.util.SimpleFormatter;

/**
 * This interface should be implemented by all enumerations that provide a set of message descriptions always with the same
 * {@link LogModule}.
 */
public interface LogMessageDescription {
    /**
     * Return the {@link LogModule} of the enumeration members.
     * 
     * @return The {@link LogModule} of the enumeration members.
     */
    public LogModule getLogModule();

    /**
     * Return the enumeration members message number.
     * 
     * @return The enumeration members message number.
     */
    public int getMsgNr();

    /**
     * Return the enumeration members {@link LogLevel}.
     * 
     * @return The enumeration members {@link LogLevel}.
     */
    public LogLevel getLogLevel();

    /**
     * Return the enumeration members {@link SimpleFormatter}.
     * 
     * @return The enumeration members {@link SimpleFormatter}.
     */
    public SimpleFormatter getMsgFormatter();
}
