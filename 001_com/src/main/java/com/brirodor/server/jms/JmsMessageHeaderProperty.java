/*
 * Maps the ten standard JMS header fields to constants and reads or writes them on a Message by
 * constant, wrapping JMSException and number-parsing failures in JmsException. getProperty returns
 * boxed values, with destinations reduced to their toString text, while setProperty accepts either
 * the matching wrapper type or any value whose toString parses to it. setDefaultProperty copies a
 * MessageProducer's delivery mode, priority and time to live onto a message. getExpiration and
 * getTimeToLive convert between a relative lifetime and an absolute expiry time using the current
 * clock.
 */
package com.brirodor.server.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public enum JmsMessageHeaderProperty {
  JMSTYPE("JMSType"),
  JMSDELIVERYMODE("JMSDeliveryMode"),
  JMSEXPIRATION("JMSExpiration"),
  JMSPRIORITY("JMSPriority"),
  JMSMESSAGEID("JMSMessageID"),
  JMSTIMESTAMP("JMSTimestamp"),
  JMSCORRELATIONID("JMSCorrelationID"),
  JMSDESTINATION("JMSDestination"),
  JMSREPLYTO("JMSReplyTo"),
  JMSREDELIVERED("JMSRedelivered");

  /**
   * Header name as spelled in the JMS API, e.g. JMSCorrelationID for JMSCORRELATIONID; returned by
   * getName.
   */
  private final String mName;

  private JmsMessageHeaderProperty(String inName) {
    mName = inName;
  }

  public String getName() {
    return mName;
  }

  /**
   * Reads one header field; primitive headers come back autoboxed, so JMSPRIORITY yields an
   * Integer, JMSTIMESTAMP a Long and JMSREDELIVERED a Boolean. A JMSException from the message is
   * rethrown as JmsException naming the property.
   */
  public static Object getProperty(Message inJmsMessage, JmsMessageHeaderProperty inProperty)
    throws JmsException {
    try {
      switch (inProperty) {
        case JMSTYPE:
          return inJmsMessage.getJMSType();
        case JMSDELIVERYMODE:
          return inJmsMessage.getJMSDeliveryMode();
        case JMSEXPIRATION:
          long lExpiration = inJmsMessage.getJMSExpiration();
          return Long.valueOf(lExpiration);
        case JMSPRIORITY:
          return inJmsMessage.getJMSPriority();
        case JMSMESSAGEID:
          return inJmsMessage.getJMSMessageID();
        case JMSTIMESTAMP:
          return inJmsMessage.getJMSTimestamp();
        case JMSCORRELATIONID:
          return inJmsMessage.getJMSCorrelationID();
        // Destinations are returned as text, so a value read here is rejected by setProperty for
        // the same property, which requires a Destination object.
        case JMSDESTINATION:
          Destination destination = inJmsMessage.getJMSDestination();
          return destination == null ? null: destination.toString();
        case JMSREPLYTO:
          Destination replyTo = inJmsMessage.getJMSReplyTo();
          return replyTo == null ? null : replyTo.toString();
        case JMSREDELIVERED:
          return inJmsMessage.getJMSRedelivered();
        // Every current constant has a case, so this is reached only by a constant added without
        // one.
        default:
          throw new JmsException("property [" + inProperty + "] is not implemented");
      }
    }
    catch (JMSException jEx) {
      throw new JmsException("could not get property [" + inProperty + "]", jEx);
    }
  }

  /**
   * Writes one header field; numeric and boolean headers take their wrapper type directly or any
   * value whose toString parses, e.g. the String "4" sets priority 4. A null value makes the
   * toString calls throw an unwrapped NullPointerException, while for the two Destination cases
   * null fails the instanceof test and raises JmsException.
   */
  public static void setProperty(Message inJmsMessage, JmsMessageHeaderProperty inProperty, Object inValue)
    throws JmsException {
    try {
      switch (inProperty) {
        case JMSTYPE:
          inJmsMessage.setJMSType(inValue.toString());
          break;
        case JMSDELIVERYMODE:
          if (inValue instanceof Integer) {
            inJmsMessage.setJMSDeliveryMode(((Integer) inValue).intValue());
          }
          else {
            inJmsMessage.setJMSDeliveryMode(Integer.parseInt(inValue.toString()));
          }
          break;
        case JMSEXPIRATION:
          if (inValue instanceof Long) {
            inJmsMessage.setJMSExpiration(((Long) inValue).longValue());
          }
          else {
            inJmsMessage.setJMSExpiration(Long.parseLong(inValue.toString()));
          }
          break;
        case JMSPRIORITY:
          if (inValue instanceof Integer) {
            inJmsMessage.setJMSPriority(((Integer) inValue).intValue());
          }
          else {
            inJmsMessage.setJMSPriority(Integer.parseInt(inValue.toString()));
          }
          break;
        case JMSMESSAGEID:
          inJmsMessage.setJMSMessageID(inValue.toString());
          break;
        case JMSTIMESTAMP:
          if (inValue instanceof Long) {
            inJmsMessage.setJMSTimestamp(((Long) inValue).longValue());
          }
          else {
            inJmsMessage.setJMSTimestamp(Long.parseLong(inValue.toString()));
          }
          break;
        case JMSCORRELATIONID:
          inJmsMessage.setJMSCorrelationID(inValue.toString());
          break;
        case JMSDESTINATION:
          if (inValue instanceof Destination) {
            inJmsMessage.setJMSDestination((Destination) inValue);
          }
          else {
            throw new JmsException("value [" + inValue + "] for property " +
                                   "[" + inProperty + "] is not a Destination");
          }
          break;
        case JMSREPLYTO:
          if (inValue instanceof Destination) {
            inJmsMessage.setJMSReplyTo((Destination) inValue);
          }
          else {
            throw new JmsException("value [" + inValue + "] for property " +
                                   "[" + inProperty + "] is not a Destination");
          }
          break;
        // Non-Boolean values go through Boolean.valueOf, so only text equal to true ignoring case
        // sets the flag; "yes" or "1" give false without error.
        case JMSREDELIVERED:
          if (inValue instanceof Boolean) {
            inJmsMessage.setJMSRedelivered(((Boolean) inValue).booleanValue());
          }
          else {
            inJmsMessage.setJMSRedelivered(Boolean.valueOf(inValue.toString()));
          }
          break;
        default:
          throw new JmsException("property [" + inProperty + "] is not implemented");
      }
    }
    catch (NumberFormatException nfEx) {
      throw new JmsException("value [" + inValue + "] for property [" + inProperty + "] is not a Number");
    }
    catch (JMSException jEx) {
      throw new JmsException("could not set property [" + inProperty + "]", jEx);
    }
  }

  /**
   * Applies the producer's current defaults for delivery mode, priority and expiration and leaves
   * other properties untouched. Expiration is computed from the producer's time to live at the
   * moment of the call, e.g. a time to live of 60000 gives now plus 60000.
   */
  public static void setDefaultProperty(Message inJmsMessage,
                                        JmsMessageHeaderProperty inProperty,
                                        MessageProducer inJmsProducer)
    throws JmsException {
    try {
      switch (inProperty) {
        case JMSDELIVERYMODE:
          inJmsMessage.setJMSDeliveryMode(inJmsProducer.getDeliveryMode());
          break;
        case JMSEXPIRATION:
          inJmsMessage.setJMSExpiration(getExpiration(inJmsProducer.getTimeToLive()));
          break;
        case JMSPRIORITY:
          inJmsMessage.setJMSPriority(inJmsProducer.getPriority());
          break;
        default:
          // all other properties have no producer default
          break;
      }
    }
    catch (JMSException jEx) {
      throw new JmsException("could not set property [" + inProperty + "] to default", jEx);
    }
  }

  /**
   * Turns a relative lifetime in milliseconds into an absolute expiry time: 5000 at clock time
   * 1000000 gives 1005000. Zero or negative input gives 0, the JMS value for a message that does
   * not expire.
   */
  public static long getExpiration(long inTimeToLive)
    throws JMSException {
    if (inTimeToLive <= 0L) {
      return 0L;
    }
    return System.currentTimeMillis() + inTimeToLive;
  }

  /**
   * Inverse of getExpiration, used when passing a message's expiration to MessageProducer.send as
   * a time to live: an expiration 3000 ms ahead gives about 3000. An expiration of 0 gives 0, and
   * one already passed is clamped to 0 instead of going negative.
   */
  public static long getTimeToLive(long inExpiration)
    throws JMSException {
    if (inExpiration <= 0L) {
      return 0L;
    }
    long lTimeToLive = inExpiration - System.currentTimeMillis();
    if (lTimeToLive <= 0L) {
      return 0L;
    }
    return lTimeToLive;
  }
}
