/*
 * Copies a DOM element into a tree that keeps the element's name, its attributes, its direct text
 * and CDATA joined into one value, and its element children, dropping elements whose names are in
 * the ignored set. Children named in the id set also store their value under their name, so
 * isSameNode can match elements by identity while equals compares full content. The hash is
 * computed once in the constructor from the children's already computed hashes. writeTo turns the
 * tree back into XML text and passes each value through a SimpleFormatter.
 */
package com.brirodor.shared.diff;

import com.elsatra.common.SysTool;
import com.brirodor.shared.util.SimpleFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNode {

	private final String mName;
	private final String mValue;
	private final Map<String, String> mAttributes;
	private final Map<String, String> mIdChildNodes;
	private final List<XmlNode> mChildNodes;
	private final int mHashCode;

	public XmlNode(final Node domNode,
			final Set<String> idNodes, final Set<String> ignoredNodes) {
		super();

		mName = domNode.getNodeName();

		final NamedNodeMap domAttributes = domNode.getAttributes();
		final int attributesLength = domAttributes.getLength();

		// A LinkedHashMap keeps the DOM attribute order, so writeTo prints attributes in document
		// order; the capacity equals the attribute count.
		mAttributes = new LinkedHashMap<>(attributesLength, 1.0f);
		for (int i = 0; i < attributesLength; i++) {
			final Node domAttribute = domAttributes.item(i);
			mAttributes.put(domAttribute.getLocalName(), domAttribute.getNodeValue());
		}

		final NodeList domChildNodes = domNode.getChildNodes();
		final int childNodesLength = domChildNodes.getLength();

		// Keyed by element name, so when several id children share a name, the value of the last
		// one wins.
		mIdChildNodes = new HashMap<>(idNodes.size(), 1.0f);
		mChildNodes = new ArrayList<>(childNodesLength);

		final StringBuilder value = new StringBuilder();
		for (int i = 0; i < childNodesLength; i++) {
			final Node domChildNode = domChildNodes.item(i);
			if (domChildNode != null) {
				switch (domChildNode.getNodeType()) {
				case Node.ELEMENT_NODE:
					final String nodeName = domChildNode.getNodeName();
					if (!ignoredNodes.contains(nodeName)) {
						final XmlNode childNode = new XmlNode(domChildNode, idNodes, ignoredNodes);
						mChildNodes.add(childNode);

						if (idNodes.contains(nodeName)) {
							mIdChildNodes.put(nodeName, childNode.mValue);
						}
					}
					break;
				// Text pieces are appended with no separator, so text split around child elements
				// ends up as one value.
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					final String text = SysTool.trim2Null(domChildNode.getNodeValue());
					if (text != null) {
						value.append(text);
					}
					break;
				// Comments, processing instructions and other node types are dropped and affect
				// neither equality nor output.
				case Node.PROCESSING_INSTRUCTION_NODE:
				default:
					break;
				}
			}
		}

		mValue = SysTool.trim2Null(value.toString());

		// Children's hashes are already fixed by their own constructors, so this hash covers the
		// whole subtree without walking it again; equals compares it first as a cheap reject.
		int hashCode = 17;
		hashCode = 31 * hashCode + (mName == null ? 0 : mName.hashCode());
		hashCode = 31 * hashCode + (mValue == null ? 0 : mValue.hashCode());
		hashCode = 31 * hashCode + mAttributes.hashCode();
		hashCode = 31 * hashCode + mChildNodes.hashCode();

		mHashCode = hashCode;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public Map<String, String> getAttributes() {
		return mAttributes;
	}

	public List<XmlNode> getChildNodes() {
		return mChildNodes;
	}

	/**
	 * Value and ordinary children are ignored: two elements with the same name, attributes and id
	 * child values match even if the rest of their content differs.
	 */
	public boolean isSameNode(final XmlNode other) {
		return (mName.equals(other.mName) &&
				mAttributes.equals(other.mAttributes) &&
				mIdChildNodes.equals(other.mIdChildNodes));
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof XmlNode)) {
			return false;
		}
		final XmlNode other = (XmlNode) obj;
		return other.mHashCode == mHashCode &&
				Objects.equals(mName, other.mName) &&
				Objects.equals(mValue, other.mValue) &&
				mAttributes.equals(other.mAttributes) &&
				mChildNodes.equals(other.mChildNodes);
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	public void writeTo(final StringBuilder sb) {
		writeTo(sb, SimpleFormatter.getDefault());
	}

	/**
	 * Returns true while the format arguments are still unused; a node with a value always uses
	 * them, and a valueless leaf returns true.
	 */
	public boolean writeTo(final StringBuilder sb, final SimpleFormatter formatter, final Object... args) {
		sb.append("<").append(mName);

		for (final Map.Entry<String, String> entry : mAttributes.entrySet()) {
			sb.append(" ").append(entry.getKey()).append("=\"").append(SysTool.escapeXmlSpecialChars(entry.getValue())).append("\"");
		}

		// A newline follows the opening tag only when child elements follow.
		sb.append((mChildNodes.size() > 0) ? ">\n" : ">");
		if (mValue != null) {
			// The node's value is the first format argument, followed by the caller's arguments.
			SysTool.appendXmlValue(sb, formatter.format(newFormatArgs(args, mValue)));
		}

		/*
		 *  If this node has no value of its own, the format arguments are passed
		 *  on to the child nodes until one of them has consumed them.
		 */
		boolean hasArgs = mValue == null;

		for (int i = 0, endi = mChildNodes.size(); i < endi; i++) {
			final XmlNode node = mChildNodes.get(i);
			if (hasArgs) {
				hasArgs = node.writeTo(sb, formatter, args);
			} else {
				node.writeTo(sb, formatter);
			}
		}
		sb.append("</").append(mName).append(">\n");

		return hasArgs;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		writeTo(sb);
		return sb.toString();
	}

	/**
	 * For example, args {x} and value "v" give {"v", x}.
	 */
	private Object[] newFormatArgs(final Object[] args, final Object value) {
		final Object[] formatArgs = new Object[args.length + 1];
		formatArgs[0] = value;
		System.arraycopy(args, 0, formatArgs, 1, args.length);
		return formatArgs;
	}
}
