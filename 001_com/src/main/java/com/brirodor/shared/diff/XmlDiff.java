/*
 * Compares two DOM documents by wrapping each root element in an XmlNode tree and running the
 * shared diff algorithm over sibling lists, one level at a time. The public overloads wrap the
 * roots as one-element lists and call the private recursive method with a null parent. Each level
 * yields a CompositeXmlNodeDiff whose children are SimpleXmlNodeDiff entries or nested composites
 * from recursion. The nullDiffEqual flag goes to the algorithm and also decides whether unchanged
 * nodes are recorded.
 */
package com.brirodor.shared.diff;

import com.elsatra.common.SysTool;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

public class XmlDiff {

	private static final DiffAlgorithm DIFF_ALGORITHM = MyersDiffAlgorithm.getInstance();

	private static final Set<String> EMPTY_SET = Collections.emptySet();
	private static final XmlNode[] NO_XML_NODE = new XmlNode[0];
	private static final String[] NO_WORD = new String[0];

	public XmlDiff() {
		super();
	}

	/**
	 * With empty id and ignored sets, every element is kept and element identity reduces to name
	 * plus attributes.
	 */
	public static XmlNodeDiff getXmlDiff(final Document original, final Document revision,
			final boolean nullDiffEqual) {
		return getXmlDiff(original, revision, nullDiffEqual, EMPTY_SET, EMPTY_SET);
	}

	public static XmlNodeDiff getXmlDiff(final Document original, final Document revision,
			final boolean nullDiffEqual, final Set<String> idNodes, final Set<String> ignoredNodes) {
		// A null parent marks the root level, so the returned composite carries no parent node.
		return getXmlDiff(null,
				Arrays.asList(new XmlNode(original.getDocumentElement(), idNodes, ignoredNodes)),
				Arrays.asList(new XmlNode(revision.getDocumentElement(), idNodes, ignoredNodes)),
				nullDiffEqual);
	}

	private static XmlNodeDiff getXmlDiff(final XmlNode parent,
			final List<XmlNode> originals, final List<XmlNode> revisions,
			final boolean nullDiffEqual) {
		final CompositeXmlNodeDiff parentDiff = new CompositeXmlNodeDiff(parent);

		// The diff entries are walked in order, and each entry's type decides whether it is
		// recorded whole, compared word by word or recursed into.
		final List<Diff<XmlNode>> diff = DIFF_ALGORITHM.diff(originals.toArray(NO_XML_NODE),
				revisions.toArray(NO_XML_NODE), nullDiffEqual);
		for (int i = 0; i < diff.size(); i++) {
			final Diff<XmlNode> x = diff.get(i);
			switch (x.getType()) {
			case EQUAL:
				// Unchanged nodes are kept only when nullDiffEqual is true; otherwise the result
				// holds differences alone.
				if (nullDiffEqual) {
					parentDiff.addChild(new SimpleXmlNodeDiff(x));
				}
				break;
			case CHANGE:
				final XmlNode original = x.getOriginalValue();
				final XmlNode revision = x.getNewValue();

				final List<XmlNode> originalChildren = original.getChildNodes();
				final List<XmlNode> revisionChildren = revision.getChildNodes();
				// Order matters: elements whose identity differs are reported whole (the roots
				// never, so the diff keeps one root), leaf pairs are diffed word by word, and only
				// the rest are recursed into.
				if (parent != null && !original.isSameNode(revision)) {
					parentDiff.addChild(new SimpleXmlNodeDiff(x));
				} else if (originalChildren.isEmpty() && revisionChildren.isEmpty()) {
					// Leaf values are split on space, comma and parentheses, and a null token
					// array becomes an empty one so the word diff always gets two arrays.
					final String[] originalWords = SysTool.getTokens(original.getValue(),
							new char[] { ' ', ',', '(', ')' }, true);
					final String[] revisionWords = SysTool.getTokens(revision.getValue(),
							new char[] { ' ', ',', '(', ')' }, true);
					parentDiff.addChild(new SimpleXmlNodeDiff(x, DIFF_ALGORITHM
							.diff(originalWords == null ? NO_WORD : originalWords,
									revisionWords == null ? NO_WORD : revisionWords,
									true)));
				} else {
					// The original node becomes the parent of the nested composite, and the
					// children of both sides are diffed with the same flag.
					parentDiff.addChild(getXmlDiff(original, originalChildren, revisionChildren,
							nullDiffEqual));
				}
				break;
			// Inserted and deleted nodes are reported whole, without descending into their
			// children.
			case INSERT:
			case DELETE:
				parentDiff.addChild(new SimpleXmlNodeDiff(x));
				break;
			}
		}
		return parentDiff;
	}
}
