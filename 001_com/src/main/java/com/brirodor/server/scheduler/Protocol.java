/*
 * Fixed four-byte message used in both directions: a command, then a sub-command, each a
 * big-endian 16-bit short. The client sends sub-command 0, and the reply echoes the command with
 * sub-command 1 for success or 0 for failure.
 */
package com.brirodor.server.scheduler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Protocol
{
    public static final short CMD_UNKNOWN = 0;
    public short mCmd = CMD_UNKNOWN, mSubCmd = CMD_UNKNOWN;

    public void read(InputStream pInput) throws IOException
    {
        DataInputStream input = new DataInputStream(pInput);
        this.mCmd    = input.readShort();
        this.mSubCmd = input.readShort();
    }
    
    public void write(OutputStream pOutput) throws IOException
    {
        DataOutputStream output = new DataOutputStream(pOutput);
        output.writeShort(this.mCmd);
        output.writeShort(this.mSubCmd);
    }
}
