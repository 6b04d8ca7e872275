package com.brirodor.server.cuc.pool;

/**
 * Warning type plus arguments. For PRJ_DIFFERENT_IO_INTERFACE the only argument is the latest
 * operational revision string.
 */
public class CucPoolWarning {

    public enum Type {
        /**
         * The calc unit and the latest operational calc unit (see {@link Cuc#getRevisionAsString()}) contain a
         * different IO interface.
         */
        PRJ_DIFFERENT_IO_INTERFACE,

        PRJ_WARN_ARCHIVE_OLDEST,

        PRJ_WARN_ARCHIVE_OLDEST_FAILED
    }

    private final Type mType;
    private final Object[] mArgs;

    public CucPoolWarning(Type type, Object... args) {
        mType = type;
        // The varargs array is stored as given, and getArgs() returns that same array.
        mArgs = args;
    }

    public Type getType() {
        return mType;
    }

    public Object[] getArgs() {
        return mArgs;
    }

}
