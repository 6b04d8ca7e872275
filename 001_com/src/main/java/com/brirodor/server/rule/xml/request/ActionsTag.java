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
 * <Actions>
 *   <Action id="85">
 *     <TextValue/>
 *   </Action>
 * </Actions>
 * </pre>
 **/
@XmlRootElement(name = "Actions")
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionsTag {

    @XmlElement(name = "Action")
    private List<ActionTag> mActions;

    /**@return Returns the list of ActionTag tags*/
    public List<ActionTag> getActionList() {
        // JAXB leaves the field null when no Action element is present. The returned list is the
        // one that gets marshalled, so additions show up.
        if (mActions == null) mActions = new ArrayList<>();
        return mActions;
    }
}
