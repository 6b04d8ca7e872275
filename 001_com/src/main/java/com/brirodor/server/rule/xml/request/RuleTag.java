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
 * Example of desired output:
 * <Rule id="12" name="Block" number="3" position="1" version="2" isActive="true">
 *   <Conditions>...</Conditions>
 *   <Actions>...</Actions>
 * </Rule>
 * </pre>
 **/
@XmlRootElement(name = "Rule")
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleTag {

    @XmlAttribute(name = "id", required = true)
    private int id;
    @XmlAttribute(name = "name", required = true)
    private String name;
    @XmlAttribute(name = "number", required = true)
    private int number;
    @XmlAttribute(name = "position", required = true)
    private int position;
    @XmlAttribute(name = "version", required = true)
    private int version;
    @XmlAttribute(name = "isActive", required = true)
    private boolean isActive;

    @XmlElement(name = "Conditions", required = true)
    private ConditionsTag mConditions;
    @XmlElement(name = "Actions", required = true)
    private ActionsTag mActions;

    /**
     * Needed by JAXB to create the object while unmarshalling.
     */
    public RuleTag() {
    }

    /**@return Returns the ID of the rule*/
    public int getId() {
        return id;
    }

    /**@return Returns the name of the rule*/
    public String getName() {
        return name;
    }

    /**@return Returns the number of the rule*/
    public int getNumber() {
        return number;
    }

    /**@return Returns the position of the rule inside its rule set*/
    public int getPosition() {
        return position;
    }

    /**@return Returns the version of the rule*/
    public int getVersion() {
        return version;
    }

    /**@return Returns if the rule is active*/
    public boolean getIsActive() {
        return isActive;
    }

    /**@return Returns the conditions of the rule*/
    public ConditionsTag getConditionsTag() {
        return mConditions;
    }

    /**@return Returns the actions of the rule*/
    public ActionsTag getActionsTag() {
        return mActions;
    }

    public String getAsString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Rule:");
        sb.append(" id = ").append(id);
        sb.append(", name = ").append(name);
        sb.append(", number = ").append(number);
        sb.append(", position = ").append(position);
        sb.append(", version = ").append(version);
        sb.append(", isActive = ").append(isActive);
        return sb.toString();
    }
}
