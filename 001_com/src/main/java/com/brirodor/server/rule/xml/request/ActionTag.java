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
 * <Action id="85">
 *   <TextValue/>
 * </Action>
 * </pre>
 **/
@XmlRootElement(name = "Action")
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionTag {

    /**
     * JAXB binds the fields directly (FIELD access), so getters and setters play no part in the
     * XML. A missing id reads as 0.
     */
    @XmlAttribute(name = "id", required = true)
    private int id;
    /**
     * Each child element below is optional. Its getter returns null when that element was absent,
     * so callers check for whichever one they expect.
     */
    @XmlElement(name = "Variable")
    private VariableTag mVariable;
    @XmlElement(name = "TextValue")
    private ValueTags.TextValueTag mTextValue;
    @XmlElement(name = "NumberValue")
    private ValueTags.ActionNumberValueTag mNumberValue;
    @XmlElement(name = "ListValue")
    private ValueTags.ListValueTag mListValue;
    @XmlElement(name = "OptionValue")
    private ValueTags.OptionValueTag mOptionValue;

    /**@return Returns the ID of the ActionTag*/
    public int getId() {
        return id;
    }

    /**@param id Sets the ID of an Action tag*/
    public void setId(int id) {
        this.id = id;
    }

    /**@return Returns the VariableTag*/
    public VariableTag getVariable() {
        return mVariable;
    }

    /**@return Returns the TextValueTag*/
    public ValueTags.TextValueTag getTextValue() {
        return mTextValue;
    }

    /**@return Returns the ActionNumberValueTag*/
    public ValueTags.ActionNumberValueTag getNumberValue() {
        return mNumberValue;
    }

    /**@return Returns the ListValueTag*/
    public ValueTags.ListValueTag getListValue() {
        return mListValue;
    }

    /**@return Returns the OptionValueTag*/
    public ValueTags.OptionValueTag getOptionValue() {
        return mOptionValue;
    }

    /**
     * Only the id goes into the text; the variable and the values are left out.
     */
    public String getAsString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Action:");
        sb.append(" id = ").append(id);
        return sb.toString();
    }
}
