/*
 * Reads two text files line by line in one charset, diffs the two line arrays and writes a
 * standalone HTML page that shows both files side by side with changes coloured. The execute
 * method parses the -l, -r, -h and -c options, calls readLines for each file, runs the shared
 * DIFF_ALGORITHM on the lines and passes the result to writeHtmlDiff. writeHtmlDiff emits one row
 * per diff entry into four parallel column buffers and hands each changed line to
 * writeInlineChanges, which runs a second, character-level diff via getCharacters. The page's
 * embedded script uses the shared row ids to step through changed rows.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.diff.Diff;
import com.brirodor.shared.diff.DiffAlgorithm;
import com.brirodor.shared.diff.MyersDiffAlgorithm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Compares two files and generates a side by side diff as HTML.
 */
public class File2Diff extends AbstractTool {

  /**
   * One instance, fetched once when the class loads, serves both the line-level diff in execute
   * and the character-level diff in writeInlineChanges.
   */
  private static final DiffAlgorithm DIFF_ALGORITHM = MyersDiffAlgorithm.getInstance();

  public static void main(String[] args) {
    main(File2Diff.class, args);
  }

  public File2Diff() {
    super();
  }

  @Override
  protected void execute(String[] args) throws ConfigurationException, ExecutionException {
    // All four options start as null so that a repeated option can be rejected and a missing
    // mandatory one reported after the loop.
    File leftFile = null;
    File rightFile = null;
    File htmlFile = null;
    String csCharset = null;

    if(args != null) {
      for(String arg : args) {
        // Arguments for which trim2Null returns null are skipped rather than rejected.
        arg = SysTool.trim2Null(arg);
        if(arg == null) {
          // ignore
        }
        else if(arg.length() > 2 && arg.charAt(0) == '-') {
          // Each option is a dash, one letter and its value joined together, for example
          // -lold.txt. The length must exceed 2, so a bare -l with no value, or any argument not
          // starting with a dash, goes to the invalid argument branch.
          switch(arg.charAt(1)) {
            case 'c':
              if(csCharset != null) {
                throw new ConfigurationException("duplicate argument -c");
              }
              // The charset name is kept as text here and resolved only after all arguments are
              // parsed.
              csCharset = arg.substring(2);
              break;
            case 'l':
              if(leftFile != null) {
                throw new ConfigurationException("duplicate argument -l");
              }
              leftFile = new File(arg.substring(2));
              break;
            case 'r':
              if(rightFile != null) {
                throw new ConfigurationException("duplicate argument -r");
              }
              rightFile = new File(arg.substring(2));
              break;
            case 'h':
              if(htmlFile != null) {
                throw new ConfigurationException("duplicate argument -h");
              }
              htmlFile = new File(arg.substring(2));
              break;
            default:
              throw new ConfigurationException("unknown argument: " + arg);
          }
        }
        else {
          throw new ConfigurationException("invalid argument: " + arg);
        }
      }
    }

    // The three file options are mandatory, while -c is optional.
    if(leftFile == null) {
      throw new ConfigurationException("missing argument -l<leftFile>");
    }
    if(rightFile == null) {
      throw new ConfigurationException("missing argument -r<rightFile>");
    }
    if(htmlFile == null) {
      throw new ConfigurationException("missing argument -h<htmlDiffFile>");
    }

    Charset charset = null;
    try {
      // Charset.forName signals a bad name or an unsupported charset with subclasses of
      // IllegalArgumentException, so this one catch turns any bad -c value into a
      // ConfigurationException. Without -c, the platform default charset decodes both inputs and
      // encodes the HTML.
      charset = csCharset == null ? Charset.defaultCharset() : Charset.forName(csCharset);
    } catch(IllegalArgumentException e) {
      throw new ConfigurationException("invalid argument -c" + csCharset + ": invalid charset");
    }

    try {
      // Both files are read fully into memory before diffing, and the same charset decodes both.
      final List<String> leftLines = readLines(leftFile, charset);
      final List<String> rightLines = readLines(rightFile, charset);
      // The diff returns an ordered list of entries whose type writeHtmlDiff switches on,
      // rendering one page row per entry.
      final List<Diff<String>> diff = DIFF_ALGORITHM.diff(
        leftLines.toArray(new String[]{}), rightLines.toArray(new String[]{}), true
      );
      writeHtmlDiff(leftFile, rightFile, htmlFile, charset, diff);
    } catch(IOException e) {
      // I/O failures from reading or writing are rethrown as ExecutionException with the text
      // SysTool derives from the exception.
      throw new ExecutionException(SysTool.getMessageOrStackTrace(e));
    }
  }

  @Override
  protected void printUsage() {
    logInfo("Compares two files and generates a diff in the unified diff format and as HTML.");
    logInfo();
    logInfo("java -classpath \"lib/*\" " + File2Diff.class.getName() +
      " -l<leftFile> -r<rightFile> -h<htmlDiffFile> [-c<charset>]");
    logInfo();
    logInfo("<leftFile>           = Name of the left file for the comparison. This argument is mandatory.");
    logInfo("<rightFile>          = Name of the right file for the comparison. This argument is mandatory.");
    logInfo("<htmlDiffFile>       = Name of the generated HTML file with side by side comparison. This argument is mandatory.");
    logInfo("<charset>            = Character set of the files to compare. This will also be used as charset for the generated files.");
  }

  /**
   * Lines come from readLine, so line terminators are dropped and a trailing newline adds no extra
   * empty line, while an empty file gives an empty list. The reader is closed in finally even if
   * reading fails.
   */
  private static List<String> readLines(File file, Charset charset) throws IOException {
    final List<String> lines = new ArrayList<String>();

    final BufferedReader reader = new BufferedReader(
      new InputStreamReader(new FileInputStream(file), charset)
    );
    try {
      String line;
      while((line = reader.readLine()) != null) {
        lines.add(line);
      }
    } finally {
      reader.close();
    }

    return lines;
  }

  private static void writeHtmlDiff(
    File leftFile, File rightFile, File htmlFile, Charset charset, List<Diff<String>> list
  ) throws IOException {
    // Four parallel buffers hold the left line numbers, left text, right line numbers and right
    // text. They are filled in the same loop, so the nth div of each column belongs to the same
    // diff entry.
    final StringBuilder leftLineNumbers = new StringBuilder();
    final StringBuilder leftText = new StringBuilder();
    final StringBuilder rightLineNumbers = new StringBuilder();
    final StringBuilder rightText = new StringBuilder();
    // Counts diff entries from 1 and becomes the shared suffix of the ids row_, rowlt_, rowrl_ and
    // rowrt_. For example, the third entry yields row_3, rowlt_3, rowrl_3 and rowrt_3, which the
    // page script looks up by these exact names.
    int row = 1;
    int changedCount = 0;
    int insertedCount = 0;
    int deletedCount = 0;

    final Iterator<Diff<String>> iterator = list.iterator();
    while(iterator.hasNext()) {
      final Diff<String> diff = iterator.next();
      switch(diff.getType()) {
        case EQUAL :
          // An equal line shows its original position on the left and its new position on the
          // right. The text is passed through escapeXmlSpecialChars so that markup inside the
          // files is shown literally.
          leftLineNumbers.append("            <div id=\"row_").append(row).append("\">")
            .append(diff.getOriginalPosition()).append("</div>\n");
          leftText.append("            <div id=\"rowlt_").append(row).append("\">")
            .append(SysTool.escapeXmlSpecialChars(diff.getOriginalValue())).append("</div>\n");
          rightLineNumbers.append("            <div id=\"rowrl_").append(row).append("\">")
            .append(diff.getNewPosition()).append("</div>\n");
          rightText.append("            <div id=\"rowrt_").append(row).append("\">")
            .append(SysTool.escapeXmlSpecialChars(diff.getNewValue())).append("</div>\n");
          break;
        case CHANGE :
          // Both values are passed unescaped to the character diff, and writeInlineChanges escapes
          // each character as it appends it.
          writeInlineChanges(
            leftText, rightText, diff.getOriginalValue(),
            diff.getNewValue(), row
          );
          // Changed, inserted and deleted rows put class diff only on the left line-number div,
          // because searchNext in the page selects exactly these divs.
          leftLineNumbers.append("            <div class=\"diff\" id=\"row_").append(row).append("\">")
            .append(diff.getOriginalPosition()).append("</div>\n");
          rightLineNumbers.append("            <div id=\"rowrl_").append(row).append("\">")
            .append(diff.getNewPosition()).append("</div>\n");
          // The three counters feed the summary table at the top of the page.
          changedCount++;
          break;
        case INSERT :
          // An inserted line has no original position, so the left side gets non-breaking-space
          // placeholders in both columns. This keeps the two halves the same height and aligned
          // row by row.
          leftLineNumbers.append("            <div class=\"diff\" id=\"row_").append(row).append("\">&nbsp;</div>\n");
          leftText.append("            <div class=\"empty\" id=\"rowlt_").append(row).append("\">&nbsp;</div>\n");
          rightLineNumbers.append("            <div id=\"rowrl_").append(row).append("\">")
            .append(diff.getNewPosition()).append("</div>\n");
          rightText.append("            <div class=\"insert\" id=\"rowrt_").append(row).append("\">")
            .append(SysTool.escapeXmlSpecialChars(diff.getNewValue())).append("</div>\n");
          insertedCount++;
          break;
        case DELETE :
          leftLineNumbers.append("            <div class=\"diff\" id=\"row_").append(row).append("\">")
            .append(diff.getOriginalPosition()).append("</div>\n");
          leftText.append("            <div class=\"delete\" id=\"rowlt_").append(row).append("\">")
            .append(SysTool.escapeXmlSpecialChars(diff.getOriginalValue())).append("</div>\n");
          // The delete case mirrors the insert case: the missing right-side line is filled with
          // placeholders.
          rightLineNumbers.append("            <div id=\"rowrl_").append(row).append("\">&nbsp;</div>\n");
          rightText.append("            <div class=\"empty\" id=\"rowrt_").append(row).append("\">&nbsp;</div>\n");
          deletedCount++;
          break;
        default :
          // Any diff type other than the four handled above aborts rendering.
          throw new RuntimeException();
      }
      row++;
    }

    // File names are escaped because they are inserted into both the heading and the file name
    // bar.
    final String leftName = SysTool.escapeXmlSpecialChars(leftFile.getName());
    final String rightName = SysTool.escapeXmlSpecialChars(rightFile.getName());

    // The page is written in the input charset, and the meta tag declares that charset's name, so
    // the browser decodes the page consistently.
    final BufferedWriter writer = new BufferedWriter(
      new OutputStreamWriter(new FileOutputStream(htmlFile), charset)
    );
    try {
      writer.write("<!DOCTYPE html>\n");
      writer.write("<html>\n");
      writer.write("  <head>\n");
      writer.write("    <meta charset=\"" +  charset.name() + "\"/>\n");
      writer.write("    <title>File2Diff</title>\n");
      writer.write("    <style type=\"text/css\">\n");
      writer.write("      h1{font-family:Arial,sans-serif;text-align:left;font-size:x-large;font-weight:bold;}\n");
      writer.write("      .dualview{width:98%;margin:auto;}\n");
      writer.write("      .left{float:left;width:50%;position:relative;top:0px;}\n");
      writer.write("      .right{margin-left:50%;width:50%;position:relative;top:0px;}\n");
      writer.write("      #overview{margin-left:1%;width:20em;border-collapse:collapse;}\n");
      writer.write("      #overview tr td{font-family:Arial,sans-serif;padding:5px;}\n");
      writer.write("      #overview tr td.count{text-align:right;}\n");
      writer.write("      #search{margin-left:1%;margin-top:1em;}\n");
      writer.write("      .button{width:6em;border-radius:10px;font-family:Arial,sans-serif;text-align:center;background-color:silver;opacity:0.7;}\n");
      writer.write("      .button a{color:black;text-decoration:none;}\n");
      writer.write("      .button a:hover{font-weight:bold;}\n");
      writer.write("      #filenames{margin-top:1em;}\n");
      writer.write("      #filenames div{font-family:Arial,sans-serif;text-align:center;font-size:large;font-weight:bold;}\n");
      writer.write("      #files{margin-top:1em;height:30em;overflow-y:auto;border:1px groove black;border-radius:10px;}\n");
      writer.write("      #copyright{margin-top:2em;font-family:Arial,sans-serif;text-align:left;}\n");
      writer.write("      .linenumbers{float:left;width:8%;overflow-x:hidden;background-color:silver;opacity:0.7;}\n");
      writer.write("      .linenumbers div{font-family:Courier New,sans-serif;text-align:center;color:#696969;}\n");
      writer.write("      .filetext{margin-left:8%;width:92%;white-space:nowrap;overflow-x:auto;}\n");
      writer.write("      .filetext div{font-family:Courier New,sans-serif;text-align:left;white-space:pre;}\n");
      writer.write("      .empty{background-color:#EFEFEF;opacity:0.7;}\n");
      writer.write("      .change{background-color:#F0E050;opacity:0.7;}\n");
      writer.write("      .insert{background-color:#90EE90;opacity:0.7;}\n");
      writer.write("      .delete{background-color:#FA8072;opacity:0.7;}\n");
      writer.write("      .inline{background-color:#FFA319;opacity:0.7;font-weight:bold;}\n");
      writer.write("      .highlight{background-color:#6699CC;opacity:0.7;}\n");
      writer.write("    </style>\n");
      writer.write("  </head>\n");
      writer.write("  <body>\n");
      writer.write("    <h1>Differences between " + leftName + " and " + rightName + "</h1>\n");
      writer.write("    <table id=\"overview\">\n");
      writer.write("      <tr class=\"change\"><td>Modified lines: </td><td class=\"count\">" + changedCount + "</td>\n");
      writer.write("      <tr class=\"insert\"><td>Inserted lines: </td><td class=\"count\">" + insertedCount + "</td>\n");
      writer.write("      <tr class=\"delete\"><td>Deleted lines:  </td><td class=\"count\">" + deletedCount + "</td>\n");
      writer.write("    </table>\n");
      // The Search button calls searchNext, which moves from one changed row to the next.
      writer.write("      <div class=\"button\" id=\"search\">\n");
      writer.write("        <a href=\"#\" onclick=\"searchNext();return false;\">Search</a>\n");
      writer.write("      </div>\n");
      writer.write("    <div class=\"dualview\" id=\"filenames\">\n");
      writer.write("      <div class=\"left\">" + leftName + "</div>\n");
      writer.write("      <div class=\"right\">" + rightName + "</div>\n");
      writer.write("    </div>\n");
      writer.write("    <div class=\"dualview\" id=\"files\">\n");
      writer.write("      <div class=\"left\">\n");
      writer.write("        <div class=\"linenumbers\">\n");
      // The buffers are emitted in column order inside the two halves. The linenumbers div floats
      // left at 8% width and the filetext div takes the remaining width.
      writer.write(leftLineNumbers.toString());
      writer.write("        </div>\n");
      writer.write("        <div class=\"filetext\">\n");
      writer.write(leftText.toString());
      writer.write("        </div>\n");
      writer.write("      </div>\n");
      writer.write("      <div class=\"right\">\n");
      writer.write("        <div class=\"linenumbers\">\n");
      writer.write(rightLineNumbers.toString());
      writer.write("        </div>\n");
      writer.write("        <div class=\"filetext\">\n");
      writer.write(rightText.toString());
      writer.write("        </div>\n");
      writer.write("      </div>\n");
      writer.write("    </div>\n");
      writer.write("    <div id=\"copyright\">");
      // The year is taken from the current calendar at generation time.
      writer.write(
        "      Copyright © " + Calendar.getInstance().get(Calendar.YEAR) + ". " +
        "<a href=\"http://www.vendor.example\">Example Vendor GmbH</a> - " +
        "<a href=\"http://www.vendor.example/products/brirodor/\">Risk &amp; Fraud Division</a>. All Rights Reserved."
      );
      writer.write("    </div>");
      writer.write("  <script type=\"text/javascript\">\n");
      writer.write("    var highlightedElements = [];\n");
      writer.write("    var lastRowId;\n");
      // A click inside the files area records the clicked row so that the next search continues
      // after it, and it clears the current highlight.
      writer.write("    document.getElementById('files').addEventListener('click', function(event) {\n");
      writer.write("      event = event || window.event;\n");
      writer.write("      var rowId = getRowId(event.target);\n");
      writer.write("      if(rowId > 0) {\n");
      writer.write("        lastRowId = rowId;\n");
      writer.write("        resetHighlight();\n");
      writer.write("      }\n");
      writer.write("    }, false);\n");
      writer.write("    function getRowId(element) {\n");
      // The greedy first group matches up to the last underscore, so for the id rowlt_12 the
      // second group is 12 and the function returns 12. Elements without such an id give 0.
      writer.write("      var match = element.id.match(\"row(.*)_(.*)\");\n");
      writer.write("      return match ? parseInt(match[2]) : 0;\n");
      writer.write("    }\n");
      writer.write("    function highlight(e) {\n");
      // The original class is saved so that resetHighlight can restore the change, insert, delete
      // or empty styling.
      writer.write("      highlightedElements.push({element: e, originalClass: e.className});\n");
      writer.write("      e.className = 'highlight';\n");
      writer.write("    }\n");
      writer.write("    function resetHighlight() {\n");
      writer.write("      if(highlightedElements) {\n");
      writer.write("        for (var i = 0, length = highlightedElements.length; i < length; i++) {\n");
      writer.write("          highlightedElements[i].element.className = highlightedElements[i].originalClass;\n");
      writer.write("        }\n");
      writer.write("        highlightedElements = [];\n");
      writer.write("      }\n");
      writer.write("    }\n");
      writer.write("    function searchNext() {\n");
      // Selects the left line-number divs marked diff, one per changed, inserted or deleted row. A
      // count of zero means the files have no differences.
      writer.write("      var allChanges = document.querySelectorAll(\"#files .linenumbers .diff\");\n");
      writer.write("      var allChangeCount = allChanges.length;\n");
      writer.write("      if(allChangeCount == 0) {\n");
      writer.write("        window.confirm('The two files are identical.');\n");
      writer.write("      } else {\n");
      writer.write("        resetHighlight();\n");
      writer.write("        var nextChangedRowId = 0;\n");
      // Finds the first marked row after lastRowId. Before any click or search, lastRowId is
      // undefined and every comparison is false, so the fallback below picks the first change.
      // Past the last change the search also wraps to the first.
      writer.write("        for (var i = 0; i < allChangeCount && nextChangedRowId == 0; i++) {\n");
      writer.write("          var rowId = getRowId(allChanges[i]);\n");
      writer.write("          if(rowId > 0 && rowId > lastRowId) {\n");
      writer.write("            nextChangedRowId = rowId;\n");
      writer.write("          }\n");
      writer.write("        }\n");
      writer.write("        nextChangedRowId = nextChangedRowId > 0 ? nextChangedRowId : getRowId(allChanges[0]);\n");
      writer.write("        lastRowId = nextChangedRowId;\n");
      // Both text divs of the chosen row are highlighted, and each remembers its own original
      // class.
      writer.write("        highlight(document.getElementById('rowlt_' + nextChangedRowId));\n");
      writer.write("        highlight(document.getElementById('rowrt_' + nextChangedRowId));\n");
      // Scrolls to the row before the change so that one line of context stays visible above it.
      // For example, a change in row 5 jumps to row_4, while row 1 stays at row_1.
      writer.write("        var previousLine = nextChangedRowId > 1 ? nextChangedRowId - 1 : 1;\n");
      writer.write("        window.location.hash = '#' + 'row_' + previousLine;\n");
      writer.write("      }\n");
      writer.write("    }\n");
      writer.write("  </script>\n");
      writer.write("  </body>\n");
      writer.write("</html>");
    } finally {
      writer.close();
    }
  }

  private static void writeInlineChanges(
    StringBuilder leftBuilder, StringBuilder rightBuilder, String left, String right, int row
  ) {
    // Opens the two text divs with class change, using the same row ids as the other columns. The
    // rest of the method fills them character by character.
    leftBuilder.append("            <div class=\"change\" id=\"rowlt_").append(row).append("\">");
    rightBuilder.append("            <div class=\"change\" id=\"rowrt_").append(row).append("\">");

    // getCharacters boxes each char so that the generic diff can compare single characters with
    // the same algorithm instance used for lines.
    final List<Diff<Character>> diff = DIFF_ALGORITHM.diff(
      getCharacters(left), getCharacters(right), true
    );
    final Iterator<Diff<Character>> iterator = diff.iterator();
    while(iterator.hasNext()) {
      final Diff<Character> change = iterator.next();
      switch(change.getType()) {
        case EQUAL :
          // Each character is escaped separately, because the diff has split the line into single
          // characters.
          leftBuilder.append(SysTool.escapeXmlSpecialChars(String.valueOf(change.getOriginalValue())));
          rightBuilder.append(SysTool.escapeXmlSpecialChars(String.valueOf(change.getNewValue())));
          break;
        case CHANGE :
          // Differing characters are wrapped in inline spans. An inserted character appears only
          // on the right and a deleted one only on the left, so each side shows only its own text.
          leftBuilder.append("<span class=\"inline\">").append(SysTool.escapeXmlSpecialChars(String.valueOf(change.getOriginalValue()))).append("</span>");
          rightBuilder.append("<span class=\"inline\">").append(SysTool.escapeXmlSpecialChars(String.valueOf(change.getNewValue()))).append("</span>");
          break;
        case INSERT :
          rightBuilder.append("<span class=\"inline\">").append(SysTool.escapeXmlSpecialChars(String.valueOf(change.getNewValue()))).append("</span>");
          break;
        case DELETE :
          leftBuilder.append("<span class=\"inline\">").append(SysTool.escapeXmlSpecialChars(String.valueOf(change.getOriginalValue()))).append("</span>");
          break;
        default :
          throw new RuntimeException();
      }
    }

    // Closes the divs opened at the top, so each side still adds exactly one div per row.
    leftBuilder.append("</div>\n");
    rightBuilder.append("</div>\n");
  }

  private static Character[] getCharacters(String string) {
    // Works on UTF-16 char units, so a character outside the basic plane becomes two surrogate
    // entries that the diff compares separately.
    final char[] chars = string.toCharArray();
    final int length = chars.length;
    final Character[] array = new Character[length];
    for(int i = 0; i < length; i++) {
      array[i] = chars[i];
    }
    return array;
  }
}
