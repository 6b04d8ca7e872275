/*
 * Marker keys for Component.handleProperty. Each one is a distinct Object compared by identity, so
 * no two keys can match each other. In AbstractComponent, clientName and sendResponseProperty are
 * recognised. Every key, recognised or not, is still passed down the chain.
 */
package com.brirodor.server.service.component.core;

public class ComponentProperties
{
  /**
   * Paired with a String value, which AbstractComponent uses in its log prefix.
   */
  public static final Object clientName = new Object();

  /**
   * Paired with a Boolean value, which AbstractComponent stores in mSendResponse.
   */
  public final static Object sendResponseProperty = new Object();

  public final static Object fileProperty = new Object();
  public final static Object outputFileProperty = new Object();
  public final static Object outputZipEntryProperty = new Object();

  public final static Object outputStream = new Object();

  public final static Object projectNameProperty = new Object();

  public final static Object cucRevisionProperty = new Object();

  public final static Object dataIdColProperty = new Object();

  public final static Object skipRecords = new Object();

  public final static Object botEvent = new Object();
  public final static Object eotEvent = new Object();

  public final static Object assertStaticProject = new Object();
}
