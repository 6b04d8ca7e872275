package com.brirodor.server.io.xml;

/**
 * Supported RSS SOAP operations.
 */
public enum RssSoapOperation {

   REQUEST("request", "arg0"),
   REQUESTONLY("requestOnly", "arg0"),
   REQUESTRESPONSE("requestResponse", "return");

   /**
    * mName is the operation element name. mTrxRootTag is the element under it that holds the
    * items.
    */
   final String mName;
   final String mTrxRootTag; // tag of the transaction element

   private RssSoapOperation(String name, String trxRootTag) {
      mName = name;
      mTrxRootTag = trxRootTag;
   }

}
