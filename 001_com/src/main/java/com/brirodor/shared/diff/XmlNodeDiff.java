/*
 * Result node of an XML comparison, with its diff entries and text output.
 */
package com.brirodor.shared.diff;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public interface XmlNodeDiff {

	List<Diff<XmlNode>> getDiffList();

	void writeTo(StringBuilder sb, AtomicInteger atomicCounter);
}
