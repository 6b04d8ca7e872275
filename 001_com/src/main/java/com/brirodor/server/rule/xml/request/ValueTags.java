package com.brirodor.server.rule.xml.request;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Holds the value tag types used to save/read RuleManagement.xml
 **/
public class ValueTags {

    /**
     * This class only holds the nested tag classes and is never instantiated.
     */
    private ValueTags() {}

    @XmlRootElement(name = "TextValue")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TextValueTag {
        /**
         * Bound to the element's text content, e.g. <TextValue>abc</TextValue> gives "abc".
         */
        @XmlValue
        String mValue;

        public TextValueTag() {}
        public TextValueTag(String value) {
            this.mValue = value;
        }

        /**@return Returns the text value*/
        public String getValue() {
            return mValue;
        }

        /**
         * Returns only the element name, never the text, so the value does not appear in output
         * built from it.
         */
        public String getAsString() {
            return "TextValue";
        }
    }

    /**
     * Shares the element name NumberValue with ConditionNumberValueTag. Which class is used
     * depends on the type of the declaring field in ActionTag or ConditionTag, not on the name.
     */
    @XmlRootElement(name = "NumberValue")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ActionNumberValueTag {
        /**
         * The number is the element text, e.g. <NumberValue>12.50</NumberValue> gives 12.50 with
         * its scale of 2 kept.
         */
        @XmlValue
        BigDecimal mValue;

        public ActionNumberValueTag() {}
        public ActionNumberValueTag(BigDecimal value) {
            this.mValue = value;
        }

        /**@return Returns the value of a builtin action variables's number value*/
        public BigDecimal getValue() {
            return mValue;
        }

        public String getAsString() {
            return "NumberValue";
        }
    }

    /**
     * Same element name as ActionNumberValueTag, but here the numbers are carried in the low and
     * high attributes instead of the text.
     */
    @XmlRootElement(name = "NumberValue")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ConditionNumberValueTag {
        /**
         * Both bounds are optional and a missing one stays null, e.g. <NumberValue low="5"/> gives
         * low 5 and high null.
         */
        @XmlAttribute(name = "low", required = false)
        private BigDecimal low;
        @XmlAttribute(name = "high", required = false)
        private BigDecimal high;

        public ConditionNumberValueTag() {}
        public ConditionNumberValueTag(BigDecimal low, BigDecimal high) {
            this.low = low;
            this.high = high;
        }

        /**@return Returns the number value of a built-in condition variable represented by the low tag attribute*/
        public BigDecimal getLow() {
            return low;
        }

        /**@return Returns the number value of a built-in condition variable represented by the high tag attribute*/
        public BigDecimal getHigh() {
            return high;
        }

        /**
         * A missing bound prints as "null".
         */
        public String getAsString() {
            StringBuilder sb = new StringBuilder();
            sb.append("NumberValue:");
            sb.append(" low = ").append(low);
            sb.append(", high = ").append(high);
            return sb.toString();
        }
    }

    @XmlRootElement(name = "ListValue")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ListValueTag {
        @XmlAttribute(name = "id", required = true)
        private long id;
        @XmlAttribute(name = "techValue", required = true)
        private String techValue;
        @XmlAttribute(name = "code", required = true)
        private String code;
        @XmlAttribute(name = "name", required = true)
        private String name;

        public ListValueTag() {
        }

        /**
         * The int id is widened to the long field, so values set through this constructor stay
         * within the int range.
         */
        public ListValueTag(int id, String techValue, String code, String name) {
            this.id = id;
            this.techValue = techValue;
            this.code = code;
            this.name = name;
        }

        /**@return Returns the ID of a value in a built-in list variables's list*/
        public long getId() {
            return id;
        }

        /**@return Returns the technical value of a value in a built-in list variables's list*/
        public String getTechValue() {
            return techValue;
        }

        /**@return Returns the code of a value in a built-in list variables's list*/
        public String getCode() {
            return code;
        }

        /**@return Returns the name of a value in a built-in list variables's list*/
        public String getName() {
            return name;
        }

        public String getAsString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ListValue:");
            sb.append(" id = ").append(id);
            sb.append(", techValue = ").append(techValue);
            sb.append(", code = ").append(code);
            sb.append(", name = ").append(name);
            return sb.toString();
        }
    }

    @XmlRootElement(name = "OptionValue")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OptionValueTag {
        @XmlAttribute(name = "id", required = true)
        private long id;
        @XmlAttribute(name = "techValue", required = true)
        private String techValue;
        /**
         * Unlike in ListValueTag, code is optional here and is null when absent.
         */
        @XmlAttribute(name = "code", required = false)
        private String code;
        @XmlAttribute(name = "name", required = true)
        private String name;

        public OptionValueTag() {
        }

        public OptionValueTag(int id, String techValue, String code, String name) {
            this.id = id;
            this.techValue = techValue;
            this.code = code;
            this.name = name;
        }

        /**@return Returns the ID of a value that's an option in a built-in ruleset variable*/
        public long getId() {
            return id;
        }

        /**@return Returns the technical value of a value that's an option in a built-in ruleset variable*/
        public String getTechValue() {
            return techValue;
        }

        /**@return Returns the code of a value that's an option in a built-in ruleset variable*/
        public String getCode() {
            return code;
        }

        /**@return Returns the name of a value that's an option in a built-in ruleset variable*/
        public String getName() {
            return name;
        }

        /**
         * The prefix is "Value:" rather than the element name.
         */
        public String getAsString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Value:");
            sb.append(" id = ").append(id);
            sb.append(", techValue = ").append(techValue);
            sb.append(", code = ").append(code);
            sb.append(", name = ").append(name);
            return sb.toString();
        }
    }
}
