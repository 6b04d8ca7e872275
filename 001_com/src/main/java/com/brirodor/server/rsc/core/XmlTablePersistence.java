package com.brirodor.server.rsc.core;

/**
 * Constants used as XML tags to persist {@link XmlTable tables} into a {@link XmlParser XML-file}.
 * 
 */
public interface XmlTablePersistence {

	/** XML tag of the id element */
	String XML_TAG_ID = "Id";
	/** XML tag of the name element */
	String XML_TAG_NAME = "Name";
	
	/** current XML table version */
	int XML_VERSION = 1;

}
