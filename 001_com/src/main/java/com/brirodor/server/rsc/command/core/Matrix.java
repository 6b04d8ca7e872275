/*
 * Builds an XML description of a table-like view and turns it into formatted XML through JAXB in
 * toString. The description holds a version, a root tag, an id, a list of toolbar commands, column
 * definitions in a Header, and rows of cells in Items. Callers fill it with addCommand, addColumn,
 * addItem and addEmptyItem, may call setLanguage to localize names, and then call toString. While
 * marshalling, JAXB calls the beforeMarshal methods on Matrix and Command. These fill in zero ids
 * from CommandStore, looked up by root tag. Item cells get element names chosen at runtime,
 * through an XmlAdapter that turns each Value into a DOM element.
 */
package com.brirodor.server.rsc.command.core;

import com.brirodor.server.rsc.core.Attribute;
import com.brirodor.server.rsc.core.CommandType;
import com.brirodor.server.rsc.core.Datatype;
import com.brirodor.server.rsc.language.Language;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("unused")
@XmlRootElement(name = "Matrix")
public class Matrix {
    @XmlElement(name = "Version")
    private String mVersion;

    @XmlElement(name = "RootTag")
    private String mRootTag;

    /**
     * Zero means unset: beforeMarshal replaces it with the CommandStore id for mRootTag, and no
     * shown method sets it otherwise.
     */
    @XmlElement(name = "Id")
    private int mId;

    /**
     * Created by the first addCommand call, so it stays null for a matrix that has no toolbar
     * commands.
     */
    @XmlElementWrapper(name = "Commands")
    @XmlElementRefs(@XmlElementRef(type = Command.class))
    private List<Command> mCommandList;

    @XmlElement(name = "Header")
    private Header mHeader;

    @XmlElement(name = "Items")
    private Items mItems;

    /**
     * Not serialized. It is kept so that addColumn can localize titles of columns added after
     * setLanguage.
     */
    @XmlTransient
    @SuppressWarnings("FieldCanBeLocal")
    private Language mLanguage;

    /**
     * Built once per instance by the public constructor, with formatted output, and reused by
     * every toString call.
     */
    @XmlTransient
    private Marshaller mMarshaller;

    /**
     * Used by JAXB to create instances. It leaves every field unset, including the marshaller.
     */
    @SuppressWarnings("unused")
    private Matrix() {
    }

    /**
     * The version is always written as "1". A JAXBException from building the context or
     * marshaller is rethrown unchecked, so construction either succeeds fully or throws.
     */
    public Matrix(String rootTag) {
        this.mVersion = "1";
        this.mRootTag = rootTag;
        try {
            mMarshaller = JAXBContext.newInstance(Matrix.class).createMarshaller();
            mMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * JAXB calls this before writing the object. Only a zero id is replaced, so an id resolved
     * once, or read from XML, is kept across later toString calls.
     */
    @SuppressWarnings("unused")
    public void beforeMarshal(Marshaller marshaller) {
        if (mId == 0) {
            mId = CommandStore.getId(mRootTag);
        }
    }

    public String getVersion() {
        return mVersion;
    }

    public String getRootTag() {
        return mRootTag;
    }

    public List<Command> getCommands() {
        return mCommandList;
    }

    /**
     * Rewrites display names in three places: the top-level commands, each item's commands, and
     * the empty item's commands. In each place it also handles one level of sub-command. Command
     * lookups use the key group mRootTag plus "Command", for example "Grid" gives "GridCommand",
     * with each command's default name passed as the last argument. Commands added after this call
     * keep their default name until setLanguage runs again.
     */
    public void setLanguage(Language language) {
        mLanguage = language;
        //setting the command names
        if (mCommandList != null) {
            for (Command command : mCommandList) {
                command.mName = Language.getText(mLanguage, mRootTag + "Command", command.mLangName, command.mDefaultName);
                if (command.mSubCommand != null)
                    command.mSubCommand.mName = Language.getText(mLanguage, mRootTag + "Command", command.mSubCommand.mLangName, command.mSubCommand.mDefaultName);
            }
        }
        if (mHeader != null && mHeader.mColList != null) {
            // Column titles are looked up by XML name under the plain root tag. The current title
            // is passed as the last argument, so a repeated call receives the earlier result.
            for (Header.Col column : mHeader.mColList) {
                column.mTitle = Language.getText(mLanguage, mRootTag, column.mXMLName, column.mTitle);
            }
        }
        if (mItems != null) {
            // mItemList is never null, because the Items constructor creates it.
            for (Items.Item item : mItems.mItemList) {
                if (item.mCommandList != null) {
                    for (Command command : item.mCommandList) {
                        command.mName = Language.getText(mLanguage, mRootTag + "Command", command.mLangName, command.mDefaultName);
                        if (command.mSubCommand != null)
                            command.mSubCommand.mName = Language.getText(mLanguage, mRootTag + "Command", command.mSubCommand.mLangName, command.mSubCommand.mDefaultName);
                    }
                }
            }
            if (mItems.mEmptyItem != null && mItems.mEmptyItem.mCommandList != null) {
                for (Command command : mItems.mEmptyItem.mCommandList) {
                    command.mName = Language.getText(mLanguage, mRootTag + "Command", command.mLangName, command.mDefaultName);
                    if (command.mSubCommand != null)
                        command.mSubCommand.mName = Language.getText(mLanguage, mRootTag + "Command", command.mSubCommand.mLangName, command.mSubCommand.mDefaultName);
                }
            }
        }
    }

    public Command addCommand(String langName, String name, int id) {
        return addCommand(new Command(langName, name, id));
    }

    /**
     * Creates a SUB_MATRIX command whose nested MATRIX sub-command points at rootTag. Its id is
     * resolved during marshalling.
     */
    public Command addCommand(String langName, String name, int id, String rootTag) {
        return addCommand(new Command(langName, name, id, rootTag));
    }

    /**
     * Duplicates are kept, and order is insertion order. The same command is returned so callers
     * can keep configuring it.
     */
    public Command addCommand(Command command) {
        if (mCommandList == null)
            mCommandList = new ArrayList<>();
        mCommandList.add(command);
        return command;
    }

    public void clearCommands() {
        if (mCommandList != null)
            mCommandList.clear();
    }

    public Header.Col addColumn(String xmlName, Datatype dataType, Attribute attribute, String defaultValue) {
        // The title is localized now only if a language is already set. Otherwise it starts as the
        // XML name, and a later setLanguage call overwrites it.
        String title = (mLanguage == null) ? xmlName : Language.getText(mLanguage, mRootTag, xmlName, xmlName);
        return addColumn(new Header.Col(xmlName, title, dataType, attribute, defaultValue));
    }

    public Header.Col addColumn(Header.Col col) {
        if (mHeader == null)
            mHeader = new Header();
        mHeader.addColumn(col);
        return col;
    }

    /**
     * Keeps the Header object but drops its columns.
     */
    public void clearColumns() {
        if (mHeader != null)
            mHeader.clearColumns();
    }

    /**
     * mItems exists only after addItem or addEmptyItem and is dropped by clearItems. This getter,
     * getItem and getEmptyItem therefore need one of the adding calls first.
     */
    public List<Items.Item> getItems() {
        return mItems.mItemList;
    }

    public Items.Item getItem(int index) {
        return mItems.mItemList.get(index);
    }

    public Items.Item getEmptyItem() {
        return mItems.mEmptyItem;
    }

    public void addItem(Items.Item item) {
        if (mItems == null)
            mItems = new Items();
        mItems.mItemList.add(item);
    }

    /**
     * Replaces any earlier empty item with a new one that holds a single Save command, with id 61
     * and type NONE.
     */
    public void addEmptyItem() {
        if (mItems == null)
            mItems = new Items();
        mItems.mEmptyItem = new Items.Item();
        mItems.mEmptyItem.addCommand(new Matrix.Command("Save", "Save", 61, CommandType.NONE));
    }

    public void clearItems() {
        // Drops the item rows and the empty item together.
        mItems = null;
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        try {
            // Marshalling the whole tree runs the beforeMarshal callbacks, so each toString call
            // may query CommandStore for ids still at zero.
            mMarshaller.marshal(this, writer);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    @SuppressWarnings("WeakerAccess")
    @XmlRootElement(name = "Command")
    @XmlType(namespace = "com.brirodor.server.rsc.xml.Matrix.Command")
    public static class Command {
        /**
         * mLangName and mDefaultName are not serialized. They are kept so that setLanguage can
         * recompute mName at any time. mName starts as the default name.
         */
        @XmlTransient
        private String mLangName;

        @XmlTransient
        private String mDefaultName;

        @XmlElement(name = "Name")
        private String mName;

        @XmlElement(name = "Id")
        private Integer mId;

        @XmlElement(name = "Type")
        private final String mType;

        @XmlElement(name = "Command")
        private Command mSubCommand;

        @XmlTransient
        private String mRootTag;

        /**
         * Both this constructor and the next one produce a SEPARATOR command. This one leaves mId
         * null.
         */
        @SuppressWarnings("unused")
        public Command() {
            mType = CommandType.SEPARATOR.toString();
        }

        public Command(int id) {
            mType = CommandType.SEPARATOR.toString();
            mId = id;
        }

        /**
         * Wraps a MATRIX sub-command with id 0 inside a SUB_MATRIX command. For example, rootTag
         * "Orders" makes the sub-command take CommandStore's id for "Orders" when the command is
         * marshalled.
         */
        public Command(String langName, String defaultName, int id, String rootTag) {
            this(langName, defaultName, id, CommandType.SUB_MATRIX);
            mSubCommand = new Command(langName, defaultName, 0, CommandType.MATRIX);
            mSubCommand.mRootTag = rootTag;
        }

        public Command(String langName, String defaultName, int id) {
            this(langName, defaultName, id, CommandType.NONE);
        }

        /**
         * The type is stored as its string form. A null type leaves mType null.
         */
        private Command(String langName, String defaultName, int id, CommandType type) {
            this.mLangName = langName;
            this.mDefaultName = defaultName;
            mName = defaultName;

            this.mId = id;
            this.mType = (type == null) ? null : type.toString();
        }

        /**
         * Only the sub-command's id is resolved here. The command's own id is written exactly as
         * it was set.
         */
        @SuppressWarnings("unused")
        public void beforeMarshal(Marshaller m) {
            //if the sub command id is set to 0 and no id was set by the user for the sub command, then get the id for the child matrix if available.
            if (mSubCommand != null && mSubCommand.mId == 0) {
                mSubCommand.mId = CommandStore.getId(mSubCommand.mRootTag);
            }
        }

        public int getId() {
            return mId;
        }

        public String getRootTag() {
            return mRootTag;
        }

        public Command getSubCommand() {
            return mSubCommand;
        }
    }


    /**
     * The column list is created lazily by addColumn.
     */
    @XmlRootElement
    public static class Header {
        @XmlElement(name = "Col")
        private List<Col> mColList;

        @SuppressWarnings("unused")
        public Header.Col addColumn(String xmlName, String title, Datatype dataType, Attribute attribute, String defaultValue) {
            Col col = new Col(xmlName, title, dataType, attribute, defaultValue);
            addColumn(col);
            return col;
        }

        @SuppressWarnings("WeakerAccess")
        public void addColumn(Col column) {
            if (mColList == null)
                mColList = new ArrayList<>();
            mColList.add(column);
        }

        /**
         * Sets the list to null instead of emptying it, so the next addColumn starts a fresh list.
         * The Header object itself stays.
         */
        public void clearColumns() {
            if (mColList != null)
                mColList = null;
        }

        /*
         * Nested classes
         */

        @XmlRootElement
        @XmlType(namespace = "com.brirodor.server.rsc.xml.Matrix.Header.Col")
        public static class Col {
            @XmlElement(name = "XMLName")
            private String mXMLName;

            @XmlElement(name = "Title")
            private String mTitle;

            @XmlElement(name = "DataType")
            private String mDataType;

            @XmlElement(name = "Attribute")
            private String mAttribute;

            @XmlElement(name = "Default")
            private String mDefault;

            @XmlElement(name = "Value")
            private List<String> mValueList;

            @SuppressWarnings("unused")
            private Col() {
            }

            @SuppressWarnings("WeakerAccess")
            public Col(String xmlName, Datatype dataType, Attribute attribute, String defaultValue) {
                this(xmlName, null, dataType, attribute, defaultValue);
            }

            /**
             * Datatype and Attribute are stored as their toString values, which keeps the XML as
             * plain text. Null arguments stay null.
             */
            public Col(String xmlName, String title, Datatype dataType, Attribute attribute, String defaultValue) {
                this.mXMLName = xmlName;
                this.mTitle = title;
                this.mDataType = (dataType == null) ? null : dataType.toString();
                this.mAttribute = (attribute == null) ? null : attribute.toString();
                this.mDefault = defaultValue;
            }

            /**
             * Values are kept in insertion order, and each one is written as a repeated Value
             * element.
             */
            public void addValue(String value) {
                if (mValueList == null)
                    mValueList = new ArrayList<>();
                mValueList.add(value);
            }

            @SuppressWarnings("unused")
            public void setValues(List<String> values) {
                // Stores the caller's list reference itself, so later changes to that list appear
                // in the output.
                mValueList = values;
            }

            public String getXMLName() {
                return mXMLName;
            }

        }
    }

    /**
     * The item list is created in the constructor and is final, so it is never null. The empty
     * item stays null until addEmptyItem sets it.
     */
    @XmlRootElement
    public static class Items {
        @XmlElement(name = "Item")
        private final List<Item> mItemList;

        @XmlElement(name = "EmptyItem")
        private Item mEmptyItem;

        public Items() {
            mItemList = new ArrayList<>();
        }

        @XmlRootElement
        public static class Item {
            @XmlElementWrapper(name = "Commands")
            @XmlElementRefs(@XmlElementRef(type = Command.class))
            private List<Command> mCommandList;

            /**
             * Final and created in the constructor, so addCol can append without a null check.
             */
            @XmlElement(name = "Col")
            private final List<Col> mColList;

            public Item() {
                mColList = new ArrayList<>();
            }

            @SuppressWarnings("unused")
            public void addCommand(Command command) {
                if (mCommandList == null)
                    mCommandList = new ArrayList<>();
                mCommandList.add(command);
            }

            @SuppressWarnings("unused")
            public List<Command> getCommands() {
                return mCommandList;
            }

            @SuppressWarnings("unused")
            public Command getCommand(int index) {
                return mCommandList.get(index);
            }

            /**
             * Each call adds one cell, and the column name becomes the element name of the cell's
             * first Value.
             */
            public void addCol(String name, String value, Attribute attribute) {
                mColList.add(new Col(name, value, attribute));
            }

            @SuppressWarnings("unused")
            public List<Col> getCols() {
                return mColList;
            }

            /*
             * Nested classes
             */

            @XmlRootElement
            @XmlType(namespace = "com.brirodor.server.rsc.xml.Matrix.Item.Col")
            static public class Col {
                /**
                 * The public constructor does not set this field. It records the attribute as a
                 * Value named "Attribute" instead.
                 */
                @XmlElement(name = "Attribute")
                private String mAttribute;

                /**
                 * Because of XmlAnyElement and the adapter on Value, each entry is written as an
                 * element named after Value.mName rather than under a fixed tag.
                 */
                @XmlAnyElement
                private final List<Value> mValueList;

                @SuppressWarnings("unused")
                private Col() {
                    mValueList = new ArrayList<>();
                }

                /**
                 * Example: ("Price", "10", attr) is written as a Col containing Price with text
                 * 10, followed by Attribute with attr's text. The Attribute entry is skipped when
                 * attribute or its toString value is null.
                 */
                public Col(String name, String value, Attribute attribute) {
                    mValueList = new ArrayList<>();
                    mValueList.add(new Value(name, value));
                    if (attribute != null && attribute.toString() != null)
                        mValueList.add(new Value("Attribute", attribute.toString()));
                }

                @SuppressWarnings("unused")
                public List<Value> getValues() {
                    return mValueList;
                }

                @SuppressWarnings("unused")
                public Value getValue(int index) {
                    return mValueList.get(index);
                }

                /**
                 * The adapter annotation on the class applies to every Value field and list, so
                 * JAXB handles Value only through ValueAdapter.
                 */
                @XmlJavaTypeAdapter(ValueAdapter.class)
                static public class Value {
                    private final String mName;
                    private final String mValue;

                    private Value(String name, String value) {
                        this.mName = name;
                        this.mValue = value;
                    }

                    public String getName() {
                        return mName;
                    }

                    public String getValue() {
                        return mValue;
                    }
                }

                /**
                 * Maps a Value to a DOM element with the same tag name and text, and back, so a
                 * written cell reads back with the same name and value.
                 */
                private static class ValueAdapter extends XmlAdapter<Element, Value> {
                    private Document mDocument;

                    @Override
                    public Value unmarshal(Element element) throws Exception {
                        return new Value(element.getTagName(), element.getTextContent());
                    }

                    @Override
                    public Element marshal(Value value) throws Exception {
                        // The Document is created on first use and then reused by this adapter
                        // instance for every element it makes.
                        if (mDocument == null)
                            mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                        Element element = mDocument.createElement(value.mName);
                        element.setTextContent(value.mValue);
                        return element;
                    }
                }
            }
        }
    }
}
