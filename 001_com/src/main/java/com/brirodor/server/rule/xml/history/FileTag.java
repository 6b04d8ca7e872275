/*
 * Maps one File element to fields through JAXB field access, with senderIp and name as required
 * attributes and archiveId as optional.
 */
package com.brirodor.server.rule.xml.history;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Describes a file from RuleManagement XML:
 * <pre>
 *    <Files>
 *      <File archiveId="37" name="1.xml" senderIp="192.168.35.10" />
 *    </Files>
 * </pre>
 */

@XmlRootElement(name = "File")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileTag {
    @XmlAttribute(name = "senderIp", required = true)
    public String senderIp;
    /**
     * Boxed Integer, so an absent archiveId unmarshals to null rather than 0; only the
     * three-argument constructor sets it.
     */
    @XmlAttribute(name = "archiveId", required = false)
    public Integer archiveId;
    @XmlAttribute(name = "name", required = true)
    public String name;

    /**
     * JAXB needs this no-argument constructor to create the object before filling its fields.
     */
    public FileTag() {}
    public FileTag(String senderIp, String name) {
        this.senderIp = senderIp;
        this.name = name;
    }
    public FileTag(int archiveId, String senderIp, String name) {
        this(senderIp, name);
        this.archiveId = archiveId;
    }
}
