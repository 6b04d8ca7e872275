package com.brirodor.server.rule.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains marshaling/unmarshalling logic (data for RuleManagement.xml)
 *
 * <pre>
 * Example of desired output:
 * <Operator id="207" name="ELEMENT_OF_NUMBER"/>
 * </pre>
 **/
@XmlRootElement(name = "Operator")
@XmlAccessorType(XmlAccessType.FIELD)
public class OperatorTag {

    @XmlAttribute(name = "id", required = true)
    private int id;
    @XmlAttribute(name = "name", required = true)
    private String name;

    /**
     * Needed by JAXB to create the object while unmarshalling.
     */
    public OperatorTag() {
    }

    /**@return Returns the ID of the operator*/
    public int getId() {
        return id;
    }

    /**@return Returns the name of the operator*/
    public String getName() {
        return name;
    }

    public String getAsString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Operator:");
        sb.append(" id = ").append(id);
        sb.append(", name = ").append(name);
        return sb.toString();
    }
}
