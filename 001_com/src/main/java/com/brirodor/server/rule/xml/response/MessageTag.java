/*
 * JAXB-bound Message element: a required type attribute taken from the five severity constants in
 * Type, plus the message text as the element's character content; the no-argument constructor
 * leaves both null for JAXB.
 */
package com.brirodor.server.rule.xml.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name="Message")
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageTag
{
    public enum Type {
        DEBUG,
        ERROR,
        FATAL,
        INFO,
        WARNING
    }

    @XmlAttribute(required=true)
    public Type type;

    @XmlValue
    public String mMessage;

    public MessageTag()
    {
    }

    public MessageTag(Type type, String pMessage)
    {
        this.type = type;
        this.mMessage = pMessage;
    }
}
