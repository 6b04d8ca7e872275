package com.brirodor.server.rule.xml.history;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Describes list of files from XML like:
 * <pre>
 *    <Files>
 *      <File senderIp="192.168.1.10" name="ruleManagement_2025-03-25T14:25:24.630+00:00.xml"/>
 *    </Files>
 * </pre>
 */
@XmlRootElement(name = "Files")
@XmlAccessorType(XmlAccessType.FIELD)
public class FilesTag {

    @XmlElement(name = "File", required = true)
    public List<FileTag> mFiles;

    /**
     * @return Returns the list of files
     */
    public List<FileTag> getFiles() {
        // JAXB leaves the field null when no File element is read. Creating the list here means
        // callers always get a list they can add to, and their additions are marshalled.
        if (mFiles == null) {
            mFiles = new ArrayList<>();
        }
        return mFiles;
    }
}
