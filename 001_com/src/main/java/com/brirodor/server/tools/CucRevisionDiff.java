/*
 * Builds an HTML report of the differences between two XML files given on the command line. The
 * two files are parsed, normalized and compared, and the XML diff is turned into HTML by a
 * class-path stylesheet. The HTML is unescaped and written to diff/diff.html, then scanned with
 * regular expressions for section headings and diff anchors. The headings become the report's
 * overview menu, and the anchors drive the Previous/Next search items. After report.generate() has
 * run, a search object holding all diff IDs and headings is appended to scripts/menu.js, in the
 * same order as the menu.
 */
package com.brirodor.server.tools;

import com.elsatra.common.ResourceManager;
import com.elsatra.common.SysTool;
import com.brirodor.server.io.xml.XsltErrorListener;
import com.brirodor.server.tools.report.HtmlReport;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.diff.XmlDiff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Tool to generate an HTML report about the differences of two Cuc revisions, based on their
 * XML representations.
 */
public class CucRevisionDiff extends AbstractTool {

    // ---------------------------------------------------------------------------------------------
    // main method
    // ---------------------------------------------------------------------------------------------
    
    public static void main(String[] args) {
        main(CucRevisionDiff.class, args);
    }

    // ---------------------------------------------------------------------------------------------
    // implementation of abstract methods
    // ---------------------------------------------------------------------------------------------
    
    @Override
    protected void execute(String[] args) throws ConfigurationException, ExecutionException {
        // Every option starts unset (null or false), so a second occurrence of the same option is
        // detected and rejected instead of silently replacing the first.
        File leftFile = null, rightFile = null, outputDir = null;
        boolean debug = false;

        // parse parameters
        if (args != null) {
            for (String arg: args) {
                // Arguments that come back null here are skipped, so blank entries in args are
                // ignored rather than reported as invalid.
                arg = SysTool.trim2Null(arg);
                if (arg == null) {
                    continue;
                }
                // An option is a dash and a letter with its value glued on directly, e.g.
                // "-lold.xml" gives the file "old.xml"; a bare "-l" passes this check and yields
                // an empty path.
                if (arg.length() < 2 || arg.charAt(0) != '-') {
                    throw new ConfigurationException("invalid argument: " + arg);
                }
                // Only the second character selects the option, so "-left.xml" is read as -l with
                // the file "eft.xml".
                switch (arg.charAt(1)) {
                case 'd':
                    if (debug) {
                        throw new ConfigurationException("duplicate argument -d");
                    }
                    debug = true;
                    break;
                case 'l':
                    if (leftFile != null) {
                        throw new ConfigurationException("duplicate argument -l");
                    }
                    leftFile = new File(arg.substring(2));
                    break;
                case 'o':
                    if (outputDir != null) {
                        throw new ConfigurationException("duplicate argument -o");
                    }
                    outputDir = new File(arg.substring(2));
                    break;
                case 'r':
                    if (rightFile != null) {
                        throw new ConfigurationException("duplicate argument -r");
                    }
                    rightFile = new File(arg.substring(2));
                    break;
                default:
                    throw new ConfigurationException("unknown argument: " + arg);
                }

            }
        }

        // check mandatory parameters
        if (leftFile == null) {
            throw new ConfigurationException("missing argument -l<leftFile>");
        }
        if (rightFile == null) {
            throw new ConfigurationException("missing argument -r<rightFile>");
        }

        // use default for OutputDir, if not set
        if (outputDir == null) {
            // The default "html" is a relative path, so it resolves against the working directory.
            outputDir = new File("html");
        }
        // The diff subdirectory holds diff.xml and diff.html, which the menu links reach relative
        // to outputDir as "diff/diff.html#<id>".
        File diffDir = new File(outputDir, "diff");

        try {
            // The output directory is handled before the diff directory because the diff directory
            // lies inside it; both exist before any file is written.
            SysTool.ensureDirectory(outputDir.toString());
            SysTool.ensureDirectory(diffDir.toString());

            // parsing files
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // XmlNode names the attributes by their local names, which only a namespace aware DOM has
            docBuilderFactory.setNamespaceAware(true);
            // do not resolve external entities of the input files
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            logInfo("parsing left XML file '" + leftFile + "'...");
            Document leftDoc = docBuilder.parse(leftFile);
            // Normalizing merges adjacent text nodes and drops empty ones, so both trees are
            // compared in the same form.
            leftDoc.normalizeDocument();
            logInfo("parsing right XML file '" + rightFile + "'...");
            Document rightDoc = docBuilder.parse(rightFile);
            rightDoc.normalizeDocument();

            // calculate diff
            logInfo("calculating differences between XML files...");
            // The third argument is true, the fourth an empty set and the fifth the six names
            // listed; the result is rendered as one XML string that both the debug dump and the
            // stylesheet read.
            String xmlDiff = XmlDiff.getXmlDiff(leftDoc, rightDoc, true, Collections.<String>emptySet(), new HashSet<>(Arrays.asList(
                    new String[] {"Index", "MaxRecordCount", "ItemCount", "Intermediates", "Inter", "Total" }))).toString();
            // Only the -d option keeps the raw XML diff as diff.xml next to the HTML.
            if (debug) {
              writeToFile(xmlDiff, new File(diffDir, "diff.xml"));
            }

            // transform XML diff into complete HTML
            logInfo("transforming XML diff into HTML...");
            Transformer transformer = getTransformer();
            java.io.Writer stringWriter = new StringWriter();
            // The transformation runs from string to string in memory, so the output can be
            // unescaped before anything reaches the file.
            transformer.transform(new StreamSource(new StringReader(xmlDiff)), new StreamResult(stringWriter));
            String htmlDiff = stringWriter.toString();
            
            // unescape the escaped signs in the generated HTML
            htmlDiff = htmlDiff.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'");
            // The file gets the unescaped text, so escaped markup from the stylesheet becomes real
            // tags that the TOC regex can find. &amp; is replaced last, so "&amp;lt;" ends as
            // "&lt;" and not "<".
            writeToFile(htmlDiff, new File(diffDir, "diff.html"));

            // extract TOC information from generated HTML
            logInfo("generating table of content...");
            // allDiffs collects the diff IDs in document order, and each Title stores an index
            // into this list; the LinkedHashMap keeps headings in page order, so the menu and the
            // JS titles array list them identically.
            List<String> allDiffs = new ArrayList<String>();
            Map<String, Title> menuTitles = new LinkedHashMap<String, Title>();
            extractTocInformation(htmlDiff, allDiffs, menuTitles);

            // generate report
            logInfo("generating report...");
            HtmlReport report = new HtmlReport(outputDir);

            // add menu items
            HtmlReport.Menu menu = report.getMenu("Cuc Revisions");
            HtmlReport.Group overview = menu.getGroup("Overview");
            for (Map.Entry<String, Title> menuTitle: menuTitles.entrySet()) {
                // Each entry links to the h2 id of its heading; the root entry has the key "", so
                // its link is "diff/diff.html#", the top of the page.
                overview.addItem(new HtmlReport.Item(menuTitle.getValue().mTitle, "diff/diff.html#" + menuTitle.getKey()));
            }
            HtmlReport.Group search = menu.getGroup("Search");
            // Previous starts at the last diff and Next at the first, the same start positions
            // that appendToJsFile writes; with no diffs both point to the anchor "noSearchResult".
            search.addItem(new HtmlReport.Item("Previous", "diff/diff.html#" + (allDiffs.isEmpty() ? "noSearchResult" : allDiffs.get(allDiffs.size() - 1))));
            search.addItem(new HtmlReport.Item("Next", "diff/diff.html#" + (allDiffs.isEmpty() ? "noSearchResult" : allDiffs.get(0))));

            // generate report
            report.generate();

            // append all diff IDs used by menu-Item "next" and "previous" to menu.js
            appendToJsFile(new File(outputDir, "scripts/menu.js"), allDiffs, menuTitles);
            logInfo("successfully generated diff report");

        }
        catch (IOException e) {
            // All four checked failures are wrapped alike, so the caller sees one
            // ExecutionException type with the message or stack trace text.
            throw new ExecutionException("failed to create report: " + SysTool.getMessageOrStackTrace(e));
        }
        catch (TransformerException e) {
            throw new ExecutionException("failed to create report: " + SysTool.getMessageOrStackTrace(e));
        }
        catch (ParserConfigurationException e) {
            throw new ExecutionException("failed to create report: " + SysTool.getMessageOrStackTrace(e));
        }
        catch (SAXException e) {
            throw new ExecutionException("failed to create report: " + SysTool.getMessageOrStackTrace(e));
        }
    }

    @Override
    protected void printUsage() {
        logInfo("Compares two Cuc revisions based on their XML representations and generates a diff as HTML.");
        logInfo();
        logInfo("java -classpath \"lib/*\" " + CucRevisionDiff.class.getName() + " -l<leftFile> -r<rightFile> [-o<outputDir>]");
        logInfo();
        logInfo("<leftFile>  = Name of the XML file representing the original Cuc revision. This argument is mandatory.");
        logInfo("<rightFile> = Name of the XML file representing the new Cuc revision. This argument is mandatory.");
        logInfo("<outputDir> = Name of the generated HTML directory. This argument is optional: by default a directory called \"html\" will be generated.");
    }

    // ---------------------------------------------------------------------------------------------
    // own methods
    // ---------------------------------------------------------------------------------------------

    private static void writeToFile(String content, File targetFile) throws IOException {
        logInfo("creating file '" + targetFile + "'...");
        // The target is overwritten, not appended, and is encoded as UTF-8; the writer is closed
        // in the finally block even when the write fails.
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
        try {
            out.write(content);
        }
        finally {
            out.close();
        }        
    }
    
    private static Transformer getTransformer() throws IOException, TransformerException {
        // A missing stylesheet becomes an IOException, so execute reports it through the same path
        // as other I/O failures.
        URL xsltUrl = ResourceManager.getResource("web/xslt/", "cucRevisionDiff_completeHtml.xsl");
        if (xsltUrl == null) {
            throw new IOException("failed to create report: could not find resource 'web/xslt/cucRevisionDiff_completeHtml.xsl'");
        }
        InputStream xslStream = xsltUrl.openStream();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // Imports or includes in the stylesheet are resolved by XsltUriResolver from the class
            // path below web/xslt/.
            factory.setURIResolver(new XsltUriResolver());
            factory.setErrorListener(new XsltErrorListener());
            // The stylesheet is read here while the Transformer is created, so the stream can be
            // closed once this returns.
            return factory.newTransformer(new StreamSource(xslStream));
        }
        finally {
            xslStream.close();
        }
    }
    
    /**
     * Fills allDiffs and menuTitles from the generated HTML. Because ".*" does not cross line
     * breaks, a heading is recognized only if its h2 tags are on one line.
     */
    private static void extractTocInformation(String content, List<String> allDiffs, Map<String, Title> menuTitles) {
        // group 1: title ID ; group 2: title ; group 3: diff ID inside the title
        // group 4: diff ID ; group 5: title ID ; group 6: title without diff
        Pattern titlePattern = Pattern.compile("(?:<h2 id=\"(\\w*)\">\\s*(.*<span id=\"(diff_id_\\d+)\".*)</h2>)|(?:id=\"(diff_id_\\d+)\")|(?:<h2 id=\"(\\w*)\">(.*)</h2>)");
        // At a heading, the first alternative wins when the h2 contains a diff span; its inner IDs
        // are collected by the inner loop, so the second alternative never counts them twice.
        Matcher matcher = titlePattern.matcher(content);
        // The root entry is inserted first, so it heads the menu and points at diff index 0; an h2
        // with an empty id would replace its title but keep its position.
        menuTitles.put("", new Title("Calculation Unit Collection", 0));
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                // The index is taken before this heading's own diffs are added, so it names the
                // first diff at or after the heading; e.g. with 3 diffs seen so far, a heading
                // holding 2 diffs gets index 3 and the list grows to 5.
                Title title = new Title(extractTitle(matcher.group(2)), allDiffs.size());
                menuTitles.put(matcher.group(1), title);
                Matcher diffMatcher = Pattern.compile("id=\"(diff_id_\\d+)\"").matcher(matcher.group(2));
                while (diffMatcher.find()) {
                    allDiffs.add(diffMatcher.group(1));
                }
            }
            else {
                // The second alternative matches diff anchors anywhere outside a heading that has
                // already been matched.
                if (matcher.group(4) != null) {
                    allDiffs.add(matcher.group(4));
                }
                else {
                    // A heading without any diff points at the next diff that appears after it.
                    menuTitles.put(matcher.group(5), new Title(extractTitle(matcher.group(6)), allDiffs.size()));
                }
            }
        }
        for (Title title: menuTitles.values()) {
            // Headings that have no diff after them wrap to the first diff; e.g. with 5 diffs, an
            // index of 5 becomes 0, and with no diffs every index becomes 0.
            title.mNextDiffIndex = (title.mNextDiffIndex >= allDiffs.size()) ? 0 : title.mNextDiffIndex;
        }
    }

    /**
     * Removes the diff markup of the <code>title</code>.
     * 
     * @param title the title to extract from
     * 
     * @return the plain title:<ul>
     * <li>only deleted parts are marked: the text including the deleted parts
     * <li>otherwise: the text without the deleted parts, but with the inserted parts
     * </ul>
     */
    private static String extractTitle(String title) {
        // Text without any span has no diff markup and only needs trimming.
        if (!title.contains("<span")) {
            return title.trim();
        }
        // only deleted parts?
        if (title.contains("class=\"delete\"") && !title.contains("class=\"insert\"")) {
            // keep the text, remove only the span tags
            title = title.replaceAll("<span(?:\\sid=\"diff_id_\\d+\")?(?:\\sclass=\"delete\")?>(.*?)</span>", "$1").trim();
        }
        else {
            // remove also the deleted text parts
            title = title.replaceAll("<span(?:\\sid=\"diff_id_\\d+\")?(?:\\sclass=\"delete\")?>(.*?)</span>", "") // remove deleted changes
                         .replaceAll("<span(?:\\sid=\"diff_id_\\d+\")?(?:\\sclass=\"insert\")?>(.*?)</span>", "$1").trim(); // remove only the "insert" tags
        }
        // For example 'A <span class="delete">old</span><span class="insert">new</span>' becomes
        // "A new", while 'A <span class="delete">B</span>' alone becomes "A B".
        return title;
    }

    /**
     * Appends the search matches and titles to the js file, in order to make search for changes
     * and jumping from title to title easier
     * @param jsFile the menu.js file
     * @param allDiffs the IDs of all diffs
     * @param menuTitles all menu titles
     */
    private static void appendToJsFile(File jsFile, List<String> allDiffs, Map<String, Title> menuTitles) throws IOException {
        // The file is opened in append mode, so the content written by report.generate() stays and
        // the search object is added after it.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jsFile, true), "UTF-8"));
        try {
            writer.write("\nvar search = {\n");
            // With no diffs, this becomes -1.
            writer.write("  previousIndex : " + (allDiffs.size() - 1) + ",\n"); // 'previous' starts at the last diff
            writer.write("  nextIndex     : 0,\n"); // in the beginning, the first hit shall be 'next'
            // This must match the link prefix of the search menu items built in execute.
            writer.write("  baseLink      : \"diff/diff.html#\",\n");
            
            writer.write("  diffs         : [\n");
            for (int i = 0, size = allDiffs.size(); i < size; i++) {
                if (i > 0) {
                    writer.write(",\n");
                }
                // Diff IDs come only from the pattern diff_id_ followed by digits, so they are
                // written without escaping.
                writer.write("    {\n" +
                             "      id : \"" + allDiffs.get(i) + "\"\n" +
                             "    }");
            }
            writer.write("\n  ],\n");
            
            writer.write("  titles        : [\n");
            boolean first = true;
            for (Title menuTitle: menuTitles.values()) {
                if (first) {
                    first = false;
                }
                else {
                    writer.write(",\n");
                }
                // Titles come from HTML text and may contain quotes or backslashes, so they are
                // escaped as JS strings.
                writer.write("    {\n" +
                             "      title          : \"" + HtmlReport.escapeJsString(menuTitle.mTitle) + "\",\n");
                // This is an index into the diffs array above, already wrapped to 0 by
                // extractTocInformation.
                writer.write("      nextIndex      : " + menuTitle.mNextDiffIndex + "\n" +
                             "    }");
            }
            writer.write("\n  ]\n};\n");
        }
        finally {
            writer.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // internal classes
    // ---------------------------------------------------------------------------------------------
    
    private static class Title {
        private final String mTitle;
        /**
         * This is an index into allDiffs; it is not final because extractTocInformation wraps it
         * after the scan.
         */
        private int mNextDiffIndex ;
        
        private Title(String title, int nextDiffIndex) {
            mTitle = title;
            mNextDiffIndex = nextDiffIndex;
        }
    }
    
    /**
     * Implementation of {@link URIResolver} that looks up uri's as class path resources below web/xslt/.
     */
    private static class XsltUriResolver implements URIResolver {
        @Override
        public Source resolve(String name, String base) throws TransformerException {
            try {
                // The base URI is ignored and the name is looked up below web/xslt/ through this
                // class's class loader.
                InputStream stream = getClass().getClassLoader().getResourceAsStream("web/xslt/" + name);
                return new StreamSource(stream);
            } 
            catch (Exception e1) {
                e1.printStackTrace();
            }
            // Returning null tells the XSLT processor to resolve the URI by its own default means.
            return null;
        }
    }
    
}
