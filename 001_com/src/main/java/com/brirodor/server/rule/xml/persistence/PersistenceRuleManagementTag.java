package com.brirodor.server.rule.xml.persistence;

import com.brirodor.server.rule.xml.request.RuleSetTag;
import com.brirodor.server.rule.xml.request.RuleSetsTag;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains marshaling/unmarshalling logic (data for RuleManagement.xml for saving in DB)
 *
 * <pre>
 *  Example of the desired output (root tag):
 *  <p>
 * &lt;RuleManagement formatVersion="3">
 *    &lt;RuleSets>
 *        &lt;RuleSet id="1" techName="SubvertingAccessControl" tenantId="1" version="1">
 *           &lt;Rules>
 *
 *           &lt;/Rules>
 *        &lt;/RuleSet>
 *    &lt;/RuleSets>
 * &lt;/RuleManagement>
 * </pre>
 */
@XmlRootElement(name = "RuleManagement")
@XmlAccessorType(XmlAccessType.FIELD)
public class PersistenceRuleManagementTag {

    @XmlAttribute(name = "formatVersion", required = true)
    private int formatVersion;
    @XmlElement(name = "RuleSets")
    private RuleSetsTag mRuleSets;


    public PersistenceRuleManagementTag() {
    }

    /**
     * The list is wrapped as given, not copied, so later changes to it show up when this is
     * marshalled.
     */
    public PersistenceRuleManagementTag(int formatVersion, List<RuleSetTag> ruleSetList) {
        this.formatVersion = formatVersion;
        this.mRuleSets = new RuleSetsTag(ruleSetList);
    }

    /**
     * @return Returns the format version of this data
     */
    public int getFormatVersion() {
        return formatVersion;
    }

    /**
     * @return Returns the list of rule sets
     */
    public RuleSetsTag getRuleSetsTag() {
        return mRuleSets;
    }

    /**@return Returns the list of RuleSets*/
    public List<RuleSetTag> getRuleSetList() {
        // Reads mRuleSets directly, so this throws NullPointerException after the no-arg
        // constructor if no RuleSets element was read.
        return mRuleSets.getRuleSetList();
    }

    /**
     * @return Returns true if this RuleManagement is missing (null) or empty
     */
    public boolean isMissingOrEmpty() {
        // True only when formatVersion is 0 and there is no RuleSets element. A RuleSets element
        // with no RuleSet children still counts as present.
        return formatVersion == 0
               && (mRuleSets == null);
    }
}
