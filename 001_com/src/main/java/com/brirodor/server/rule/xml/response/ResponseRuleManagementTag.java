/*
 * JAXB-bound RuleManagement response root. Archive id, creation date, format version and
 * SUCCESS/FAILURE status are written as attributes, and a Messages child carries the message list.
 * Responses are built through the four-argument constructor; the no-argument one leaves every
 * field unset for unmarshalling.
 */
package com.brirodor.server.rule.xml.response;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RuleManagement")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseRuleManagementTag
{
    public enum Status {
        SUCCESS,
        FAILURE
    }

    /**
     * Integer rather than int so a null id leaves the attribute out of the written XML.
     */
    @XmlAttribute
    private Integer archiveId;

    @XmlAttribute(required = true)
    private String createDate;

    @XmlAttribute(required = true)
    private int formatVersion;

    @XmlAttribute(required = true)
    private Status status;

    @XmlElement(name = "Messages", required = true)
    private MessagesTag mMessages;

    public ResponseRuleManagementTag()
    {
    }

    public ResponseRuleManagementTag(Integer archiveId, String createDate, int formatVersion, Status status)
    {
        this.archiveId = archiveId;
        this.formatVersion = formatVersion;
        this.createDate = createDate;
        this.status = status;
        // Created here so callers can add messages through getMessageList right after
        // construction.
        mMessages = new MessagesTag();
    }

    public Integer getArchiveId()
    {
        return archiveId;
    }

    public int getFormatVersion()
    {
        return formatVersion;
    }

    public String getCreateDate()
    {
        return createDate;
    }

    public Status getStatus()
    {
        return status;
    }

    public MessagesTag getMessagesTag()
    {
        return mMessages;
    }
    
    /**
     * Delegates to the Messages child, so it needs mMessages set, either by the constructor above
     * or by unmarshalling.
     */
    public List<MessageTag> getMessageList()
    {
        return mMessages.getMessageList();
    }
}
