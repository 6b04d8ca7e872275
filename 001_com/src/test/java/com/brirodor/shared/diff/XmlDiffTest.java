package com.brirodor.shared.diff;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/** The word diff of a changed leaf value keeps the text's spaces, commas and parentheses. */
public class XmlDiffTest {
    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true); // as CucRevisionDiff: XmlNode names attributes by local name
        return factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void changedWordIsMarkedInTheUnchangedText() throws Exception {
        String diff = XmlDiff.getXmlDiff(parse("<r><f>limit = max(10, 20)</f></r>"),
                parse("<r><f>limit = max(10, 30)</f></r>"), true).toString();
        assertTrue(diff, diff.contains(">limit = max(10, "));
        assertTrue(diff, diff.matches("(?s).*20.*30.*\\).*"));
        assertFalse(diff, diff.contains("limit=max"));
    }

    @Test
    public void rootsWithOtherAttributesAreDiffedAsOneRoot() throws Exception {
        String diff = XmlDiff.getXmlDiff(parse("<r editor=\"ann\"><f>10</f></r>"),
                parse("<r editor=\"bob\"><f>20</f></r>"), true).toString();
        assertTrue(diff, diff.startsWith("<r editor=\"ann\">\n<f>") && diff.endsWith("</f>\n</r>\n"));
        assertEquals(diff, 1, diff.split("<r ").length - 1);
        // attribute values are written escaped, on the root, an unchanged node and a changed one
        diff = XmlDiff.getXmlDiff(parse("<r a=\"x &amp; y\"><e b='say \"hi\"'>1</e><f c=\"&lt;1\">10</f></r>"),
                parse("<r a=\"z\"><e b='say \"hi\"'>1</e><f c=\"&lt;1\">20</f></r>"), true).toString();
        assertTrue(diff, diff.startsWith("<r a=\"x &amp; y\">\n<e b=\"say &quot;hi&quot;\">1</e>\n<f c=\"&lt;1\">"));
    }
}
