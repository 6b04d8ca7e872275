/*
 * Holds one cluster message: its command, the host it is tagged with, and the raw data bytes, as
 * built by Protocol.splitData from received bytes. The data is decoded on demand with the charset
 * currently held in Protocol, so equality, hashing and printing all depend on that shared setting.
 * Two payloads are equal when their commands match and their decoded data matches ignoring letter
 * case, and the host plays no part in either test.
 */
package com.brirodor.server.cluster;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.UnsupportedEncodingException;

public class PayloadData {
    private static final Logger LOG = Logger.getLogger(PayloadData.class);

    /**
     * Can be null, because splitData passes on whatever ProtocolCommand.valueOfCmd returns for
     * unknown command text; isValid reports this case.
     */
    private final ProtocolCommand mCmd;
    private final String mHost;
    /**
     * Null when the received message had no field separator; empty when the separator was the last
     * byte.
     */
    private final byte[] mBytes;

    public PayloadData(ProtocolCommand cmd, String host, byte[] bytes) {
        mCmd = cmd;
        mHost = host;
        mBytes = bytes;
    }

    /**
     * Encodes with the charset set in Protocol at the time of the call; an unsupported charset
     * name makes this throw.
     */
    public PayloadData(ProtocolCommand cmd, String host, String data) throws UnsupportedEncodingException {
        mCmd = cmd;
        mHost = host;
        mBytes = data.getBytes(Protocol.getCharset());
    }

    /**
     * The byte array is shared with the source payload, not copied, so changing its contents
     * affects both objects.
     */
    public PayloadData(PayloadData payload) {
        mCmd = payload.getCmd();
        mHost = payload.getHost();
        mBytes = payload.getData();
    }

    public boolean isValid() {
        return mCmd != null;
    }

    public ProtocolCommand getCmd() {
        return mCmd;
    }

    public String getHost() {
        return mHost;
    }

    public byte[] getData() {
        return mBytes;
    }

    /**
     * Returns "" both for null data and when the charset name is unsupported (that case is
     * logged), so callers cannot tell these apart from empty data.
     */
    public String getDataAsString() {
        if (mBytes != null) {
            try {
                return new String(mBytes, Protocol.getCharset());
            } catch (UnsupportedEncodingException e) {
                LOG.log(LogCode.DBG_ERROR, "UnsupportedEncodingException caught: " + SysTool.getMessageOrStackTrace(e));
            }
        }
        
        return "";
    }
    
    @Override
    public int hashCode() {
        // The host is left out, matching equals; data uses the case-folded hash so that "abc" and
        // "ABC" land in the same bucket, as equals requires.
        return mCmd.hashCode() + (mBytes != null ? caseInsensitiveHash(getDataAsString())
                                                 : 0);
    }

    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // Each code point is folded upper then lower, then mixed in; for "Ab": h = 97, then
            // 31*97 + 98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }
    
    @Override
    public boolean equals(final Object thatObj) {
        if (thatObj instanceof PayloadData) {
            PayloadData pl = (PayloadData)thatObj;
            if (mCmd.equals(pl.mCmd)) {
                // Null data equals only null data; one null and one non-null array falls through
                // to false.
                if (mBytes == null) {
                    return pl.mBytes == null;
                } else {
                    if (pl.mBytes != null) {
                        return getDataAsString().equalsIgnoreCase(pl.getDataAsString());
                    }
                }
            }
        }
        return false;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // With command SA, host "node1" and data "abc" this prints "[SA/node1/abc]"; null or empty
        // data prints "---" in place of the data.
        sb.append('[').append(mCmd.getCommand()).append('/');
        if (mHost != null) {
            sb.append(mHost).append('/');
        } else {
            sb.append("---");
        }
        if (mBytes != null && mBytes.length > 0) {
            sb.append(getDataAsString());
        } else {
            sb.append("---");
        }
        sb.append(']');
        return sb.toString();
    }
}
