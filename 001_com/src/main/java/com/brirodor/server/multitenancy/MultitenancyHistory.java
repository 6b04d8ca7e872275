package com.brirodor.server.multitenancy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * History of multitenancies.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MultitenancyHistory {

	@XmlRootElement(name = "file")
	@XmlAccessorType(XmlAccessType.FIELD)
	private static class MultitenancyFile {

		@XmlAttribute
		public String name;

		@XmlAttribute
		public long version;

		@XmlAttribute
		public String user;

		/**
		 * Null when NoTimestamp is configured; JAXB then leaves the attribute out of the XML.
		 */
		@XmlAttribute
		public String timestamp;

		private MultitenancyFile() {
		}

		private MultitenancyFile(String name, long version, String user, String timestamp) {
			this.name = name;
			this.version = version;
			this.user = user;
			this.timestamp = timestamp;
		}
	}

	@XmlElementWrapper
	@XmlElementRefs({ //
			@XmlElementRef(type = MultitenancyFile.class), //
	})
	private List<MultitenancyFile> files;

	/**
	 * Not written to XML. It is rebuilt from the stored versions in afterUnmarshal, and stays 0
	 * for a history created without a file.
	 */
	@XmlTransient
	private long maxVersion;

	/**
	 * Set the maximum version of this history.
	 */
	public synchronized void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		// JAXB calls this after reading. Stored versions 1, 2 and 5 give maxVersion 5, so the next
		// version is 6.
		if (files == null) {
			return;
		}
		for (MultitenancyFile file : files) {
			if (file.version > maxVersion) {
				maxVersion = file.version;
			}
		}
	}

	/**
	 * Get the next version counter of this history.
	 */
	synchronized long getNextVersion() {
		// Each call uses up a number even if the caller then fails, so versions rise strictly but
		// may have gaps.
		maxVersion += 1;
		return maxVersion;
	}

	/**
	 * Add a new multitenancy file with the given properties to this history.
	 * @param name The filename of the multitenancy file without path.
	 * @param version
	 *            The version of the multitenancy file.
	 * @param user
	 *            The user causing the setActive().
	 * @param timestamp
	 * 		The timestamp of the setActive().
	 * 		May be null, if no timestamps are desired.
	 */
	synchronized void addMultitenancyFile(String name, long version, String user, String timestamp) {
		if (files == null) {
			files = new ArrayList<>();
		}
		files.add(new MultitenancyFile(name, version, user, timestamp));
	}
}
