package com.brirodor.server.rule.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains marshaling/unmarshalling logic (data for RuleManagement.xml)
 *
 * <pre>
 *     Example of desired output:
 *
 *         &lt;RuleSet id="1" techName="SubvertingAccessControl" tenantId="1" version="1">
 *             &lt;Rules>
 *
 *             &lt;/Rules>
 *         &lt;/RuleSet>
 *</pre>
 **/
@XmlRootElement(name = "RuleSet")
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleSetTag {

    /**
     * Missing numeric attributes read as 0 and a missing techName reads as null. required=true by
     * itself does not make the unmarshaller reject them.
     */
    @XmlAttribute(name = "id", required = true)
    private int id;
    @XmlAttribute(name = "techName", required = true)
    private String techName;
    @XmlAttribute(name = "tenantId", required = true)
    private long tenantId;
    @XmlAttribute(name = "version", required = true)
    private int version;

    @XmlElement(name = "Rules", required = true)
    private RulesTag mRules;


    /**@return Returns the ID of the ruleset*/
    public int getId() {
        return id;
    }

    /**@return Returns the technical name of the ruleset*/
    public String getTechName() {
        return techName;
    }

    /**@return Returns the tenant ID associated with the rule set*/
    public long getTenantId() {
        return tenantId;
    }

    /**@return Returns the version of the rule set*/
    public int getVersion() {
        return version;
    }

    /**
     * @return Returns the list of rules in this rule set
     */
    public RulesTag getRulesTag() {
        // Null when no Rules element was read; nothing here creates one.
        return mRules;
    }

    /**
     * Rules are left out and only the four attributes are written. An unset techName prints as
     * "null".
     */
    public String getAsString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RuleSet:");
        sb.append(" id = ").append(id);
        sb.append(", techName = ").append(techName);
        sb.append(", tenantId = ").append(tenantId);
        sb.append(", version = ").append(version);
        return sb.toString();
    }
}
