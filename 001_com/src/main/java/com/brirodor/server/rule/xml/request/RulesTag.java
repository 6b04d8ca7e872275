package com.brirodor.server.rule.xml.request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains marshaling/unmarshalling logic (data for RuleManagement.xml)
 *
 * <pre>
 * Example of desired output:
 * <Rules>
 *   <Rule currentAction="Real"/>
 * </Rules>
 * </pre>
 **/
@XmlRootElement(name = "Rules")
@XmlAccessorType(XmlAccessType.FIELD)
public class RulesTag {

    @XmlElement(name = "Rule", required = true)
    private List<RuleTag> mRules;

    /**@return Returns the list of rules in a rule set*/
    public List<RuleTag> getRuleList() {
        // JAXB leaves the field null when no Rule element is present. The list created here is the
        // one marshalled, so additions show up.
        if (mRules == null) mRules = new ArrayList<>();
        return mRules;
    }
}
