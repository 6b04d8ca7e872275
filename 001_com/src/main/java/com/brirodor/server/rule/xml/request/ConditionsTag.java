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
 * <Conditions>
 *   <Condition id="214" isPresent="false"/>
 * </Conditions>
 * </pre>
 **/
@XmlRootElement(name = "Conditions")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConditionsTag {

    @XmlElement(name = "Condition")
    private List<ConditionTag> mConditions;

    /**@return Returns the list of ConditionTag tags*/
    public List<ConditionTag> getConditionList() {
        // JAXB leaves the field null when no Condition element is present. The returned list is
        // the one that gets marshalled, so additions show up.
        if (mConditions == null) mConditions = new ArrayList<>();
        return mConditions;
    }
}
