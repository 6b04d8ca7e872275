/*
 * Holds a Kafka broker's host and port, built either from both values or by parsing a "host:port"
 * string, and compares brokers with the host name's case ignored.
 */
package com.brirodor.server.service.component.kafka;

/**
 * A simple data container for brokers.
 */
public class KafkaBrokerData {
    private final String mHost;
    private final int mPort;

    /**
     * The host must not be null, because toString, equals and hashCode all dereference it.
     */
    public KafkaBrokerData(String hostName, int port) {
        mHost = hostName;
        mPort = port;
    }

    /**
     * Splits at the first colon, so "broker1:9092" gives host "broker1" and port 9092, while
     * "broker1:" or "a:b:1" fail in Integer.parseInt with a NumberFormatException.
     */
    public KafkaBrokerData(String brokerString) throws IllegalArgumentException, NumberFormatException {
        final int startPort = brokerString.indexOf(':');
        // A result of -1 means there is no colon and 0 means the host is empty, so both are
        // rejected.
        if (startPort <= 0) {
            throw new IllegalArgumentException("KafkaBrokerData(): expected format is <hostname>:<port>");
        }
        mHost = brokerString.substring(0, startPort);
        mPort = Integer.parseInt(brokerString.substring(startPort + 1));
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mHost);
        sb.append(':').append(mPort);
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || (!(obj instanceof KafkaBrokerData))) {
            return false;
        }
        KafkaBrokerData broker = (KafkaBrokerData) obj;
        return mHost.equalsIgnoreCase(broker.mHost) && (mPort == broker.mPort);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Hashes the upper-cased host so that brokers which equals treats as the same, such as
        // "Host:1" and "host:1", also hash the same.
        result = 31 * result + mHost.toUpperCase().hashCode();
        result = 31 * result + mPort;
        return result;
    }
}
