package com.brirodor.server.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The fault bean of {@link WsException}: the error message sent to the web service client.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WsFaultInfo", propOrder = { "message" })
public class WsFaultInfo {

	protected String message;

	/** For JAXB. */
	public WsFaultInfo() {
	}

	public WsFaultInfo(final String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
