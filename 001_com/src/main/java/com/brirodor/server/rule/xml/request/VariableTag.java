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
 * <Variable name="trustLevel" id="85" techName="trustLevel" typeId="1" typeName="TRUSTLEVEL"/>
 * </pre>
 **/
@XmlRootElement(name = "Variable")
@XmlAccessorType(XmlAccessType.FIELD)
public class VariableTag {

    /**
     * On unmarshalling, a missing int attribute reads as 0 and a missing string attribute as null,
     * even though all are marked required.
     */
    @XmlAttribute(name = "id", required = true)
    private int id;
    @XmlAttribute(name = "techName", required = true)
    private String techName;
    @XmlAttribute(name = "name", required = true)
    private String name;
    @XmlAttribute(name = "typeId", required = true)
    private int typeId;
    @XmlAttribute(name = "typeName", required = true)
    private String typeName;

    /**
     * Needed by JAXB to create the object while unmarshalling.
     */
    public VariableTag() {
    }

    /**
     * The arguments run id, techName, name, typeId, typeName. Swapping techName and name still
     * compiles, since both are strings.
     */
    public VariableTag(int id, String techName, String name, int typeId, String typeName) {
        this.id = id;
        this.techName = techName;
        this.name = name;
        this.typeId = typeId;
        this.typeName = typeName;
    }

    /**@return Returns the ID of the VariableTag*/
    public int getId() {
        return id;
    }

    /**@return Returns the technical name of the VariableTag*/
    public String getTechName() {
        return techName;
    }

    /**@return Returns the name of the VariableTag*/
    public String getName() {
        return name;
    }

    /**@return Returns the typeId of the VariableTag*/
    public int getTypeId() {
        return typeId;
    }

    /**@return Returns the type name of the VariableTag*/
    public String getTypeName() {
        return typeName;
    }

    /**
     * Missing string attributes print as "null".
     */
    public String getAsString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Variable:");
        sb.append(" id = ").append(id);
        sb.append(", techName = ").append(techName);
        sb.append(", name = ").append(name);
        sb.append(", typeId = ").append(typeId);
        sb.append(", typeName = ").append(typeName);
        return sb.toString();
    }
}
