package com.brirodor.server.rule.xml.request;

import java.util.ArrayList;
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
 * Example of desired output:
 * <Condition id="214" isPresent="false"/>
 * </pre>
 **/
@XmlRootElement(name = "Condition")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConditionTag {

    @XmlAttribute(name = "id", required = true)
    private int id;
    /**
     * Primitive, so a missing attribute leaves the field false and reads the same as
     * isPresent="false".
     */
    @XmlAttribute(name = "isPresent", required = true)
    private boolean isPresent;
    @XmlElement(name = "Variable")
    private VariableTag mVariable;
    @XmlElement(name = "Operator")
    private OperatorTag mOperator;
    @XmlElement(name = "TextValue")
    private ValueTags.TextValueTag mTextValue;
    /**
     * NumberValue and ListValue may repeat, so they bind to lists. The other value elements are
     * single and are null when absent.
     */
    @XmlElement(name = "NumberValue")
    private List<ValueTags.ConditionNumberValueTag> mNumberValues;
    @XmlElement(name = "ListValue")
    private List<ValueTags.ListValueTag> mListValues;
    @XmlElement(name = "OptionValue")
    private ValueTags.OptionValueTag mOptionValue;

    /**
     * Needed by JAXB to create the object while unmarshalling.
     */
    public ConditionTag() {
    }

    /**
     * @param id Represents the ID of the current condition tag
     * @param isPresent Determines if the tag is present or absent
     */
    public ConditionTag(int id, boolean isPresent) {
        this.id = id;
        this.isPresent = isPresent;
    }

    /**
     * @return Returns the ID of the current ConditionTag object
     */
    public int getId() {
        return id;
    }

    /**@return Returns if the tag is present or absent*/
    public boolean getIsPresent() {
        return isPresent;
    }

    /**@return Returns the VariableTag*/
    public VariableTag getVariable() {
        return mVariable;
    }

    /**@param variable Sets the VariableTag to the value of variable*/
    public void setVariable(VariableTag variable) {
        this.mVariable = variable;
    }

    /**@return Returns the OperatorTag*/
    public OperatorTag getOperator() {
        return mOperator;
    }

    /**@param operator Sets the OperatorTag to the value of operator*/
    public void setOperator(OperatorTag operator) {
        this.mOperator = operator;
    }

    /**@return Returns the TextValueTag*/
    public ValueTags.TextValueTag getTextValue() {
        return mTextValue;
    }

    /**@param value Sets the TextValueTag to the value of value*/
    public void setTextValue(ValueTags.TextValueTag value) {
        this.mTextValue = value;
    }

    /**@return Returns the list of NumberValueTag tags*/
    public List<ValueTags.ConditionNumberValueTag> getNumberValueList() {
        // Created on first access when no NumberValue was read, so callers can add to the returned
        // list and those additions are marshalled.
        if (mNumberValues == null) { mNumberValues = new ArrayList<>();}
        return mNumberValues;
    }

    /**@param value Sets the NumberValueTag to the value of value*/
    public void setNumberValue(List<ValueTags.ConditionNumberValueTag> value) {
        // Stores the caller's list itself. Passing null makes the next getNumberValueList call
        // start a fresh empty list.
        this.mNumberValues = value;
    }

    /**@return Returns the list of ListValueTag tags*/
    public List<ValueTags.ListValueTag> getListValueList() {
        if (mListValues == null) { mListValues = new ArrayList<>();}
        return mListValues;
    }

    /**@param value Sets the ListValueTag to the value of value*/
    public void setListValue(List<ValueTags.ListValueTag> value) {
        // As with setNumberValue, the list is kept by reference, and null becomes an empty list on
        // the next access.
        this.mListValues = value;
    }

    /**@return Returns the OptionValueTag*/
    public ValueTags.OptionValueTag getOptionValue() {
        return mOptionValue;
    }

    /**@param value Sets the OptionValueTag to the value of value*/
    public void setOptionValue(ValueTags.OptionValueTag value) {
        this.mOptionValue = value;
    }

    /**
     * Only id and isPresent are written; the variable, operator and values are left out.
     */
    public String getAsString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Condition:");
        sb.append(" id = ").append(id);
        sb.append(", isPresent = ").append(isPresent);
        return sb.toString();
    }
}
