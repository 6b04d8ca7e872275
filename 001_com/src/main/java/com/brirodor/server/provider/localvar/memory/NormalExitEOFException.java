/*
 * Message-less EOFException subtype, constructible only within this package.
 */
package com.brirodor.server.provider.localvar.memory;

import java.io.EOFException;

public class NormalExitEOFException extends EOFException {

    NormalExitEOFException() {
    }

}
