/*
 * JAXB-bound Messages element holding zero or more Message children; the list is created on first
 * use, so getMessageList never returns null and callers add entries to the returned list directly.
 */
package com.brirodor.server.rule.xml.response;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Messages")
@XmlAccessorType(XmlAccessType.FIELD)
public class MessagesTag
{
    @XmlElement(name="Message")
    List<MessageTag> mMessageList;

    public List<MessageTag> getMessageList()
    {
        // An unmarshalled document with no Message children, or a fresh instance, arrives here
        // with a null list.
        if ( mMessageList == null )
            mMessageList = new ArrayList<MessageTag>();
        return mMessageList;
    }
}
