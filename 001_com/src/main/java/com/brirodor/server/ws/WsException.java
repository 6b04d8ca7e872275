/*
 * A checked SOAP fault for the service namespace that carries a WsFaultInfo bean as the fault
 * detail mapped by JAX-WS.
 */
package com.brirodor.server.ws;

import javax.xml.ws.WebFault;

@WebFault(name="WsException", targetNamespace="http://service.server.brirodor.com/")
public class WsException extends Exception {

    private final WsFaultInfo faultInfo;

    public WsException(final String message) {
		// The message is reused as the fault detail.
		this(message, new WsFaultInfo(message));
	}
    
    public WsException(final String message, final WsFaultInfo faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public WsException(final String message, final WsFaultInfo faultInfo, final Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public WsFaultInfo getFaultInfo() {
        return faultInfo;
    }

}
