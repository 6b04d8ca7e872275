package com.brirodor.server.rule.xml.request;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains marshaling/unmarshalling logic (data for RuleManagement.xml)
 *
 * <pre>
 *
 * Example of the desired output (root tag):
 * <p>
 * &lt;RuleManagement archiveId="1" createDate="2022-06-23T06:02:07.276Z" formatVersion="1">
 *    &lt;RuleSets>
 *        &lt;RuleSet id="1"/>
 *        &lt;RuleSet id="2"/>
 *        &lt;RuleSet id="3"/>
 *    &lt;/RuleSets>
 * &lt;/RuleManagement>
 * </pre>
 */
@XmlRootElement(name = "RuleManagement")
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleManagementTag {

    /**
     * Primitive ints read as 0 when their attribute is missing, and isMissingOrEmpty relies on
     * that.
     */
    @XmlAttribute(name = "archiveId", required = true)
    private int archiveId;
    @XmlAttribute(name = "createDate", required = true)
    private String createDate;
    @XmlAttribute(name = "formatVersion", required = true)
    private int formatVersion;
    @XmlElement(name = "RuleSets", required = true)
    private RuleSetsTag mRuleSets;


    public RuleManagementTag() {
    }

    /**
     * ruleSetList is wrapped as given, not copied, so later changes to it appear when this is
     * marshalled.
     */
    public RuleManagementTag(int archiveId, String createDate, int formatVersion, List<RuleSetTag> ruleSetList) {
        this.archiveId = archiveId;
        this.createDate = createDate;
        this.formatVersion = formatVersion;
        this.mRuleSets = new RuleSetsTag(ruleSetList);
    }

    /**
     * @return Returns the ID of the archive
     */
    public int getArchiveId() {
        return archiveId;
    }

    /**
     * @return Returns the format version of this data
     */
    public int getFormatVersion() {
        return formatVersion;
    }

    /**
     * @return Returns the date when this file was created
     */
    public String getCreateDate() {
        return createDate;
    }

    /**
     * @return Returns the list of rule sets
     */
    public RuleSetsTag getRuleSetsTag() {
        return mRuleSets;
    }

    /**
     * @return Returns true if this RuleManagement is missing (null) or empty
     */
    public boolean isMissingOrEmpty() {
        // True only when every field still holds its default, as after the no-arg constructor or
        // reading a bare RuleManagement element. A present but empty RuleSets element makes it
        // false.
        return archiveId == 0
                && formatVersion == 0
                && createDate == null
                && (mRuleSets == null);
    }
}
