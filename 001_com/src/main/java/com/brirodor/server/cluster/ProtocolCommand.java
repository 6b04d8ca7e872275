/*
 * Lists the cluster protocol commands, each with the short code it uses on the wire. valueOfCmd
 * maps received text back to a constant, and toString returns the code, so string concatenation
 * yields the wire form.
 */
package com.brirodor.server.cluster;

public enum ProtocolCommand {
    CMD_JOIN("JO"),
    CMD_LEAVE("LE"),
    CMD_SAVE("SA"),
    CMD_SAVEACCEPTED("SAA"),
    CMD_SAVEOK("SAO"),
    CMD_SHUTDOWN("SD"),
    CMD_SHUTDOWNACCEPTED("SDA"),
    CMD_SHUTDOWNFIRST("SDF"),
    CMD_SHUTDOWNOK("SDO");

    private String mCmd;

    ProtocolCommand(final String command) {
        mCmd = command;
    }

    /**
     * Returns the protocol command as string.
     * 
     * @return string of the command.
     */
    public String getCommand() {
        return mCmd;
    }

    /**
     * Linear scan comparing whole codes ignoring case, so "sdo" gives CMD_SHUTDOWNOK while "S"
     * matches nothing; unknown or null text returns null.
     */
    public static ProtocolCommand valueOfCmd(final String command) {
        for (ProtocolCommand cmd : ProtocolCommand.values()) {
            if (cmd.getCommand().equalsIgnoreCase(command)) {
                return cmd;
            }
        }
        return null;
    }
    
    @Override
    public String toString() {
        return getCommand();
    }
}
