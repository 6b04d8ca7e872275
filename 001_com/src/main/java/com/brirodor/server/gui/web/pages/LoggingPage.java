/*
 * Web page for viewing and setting log4j logger levels. writeBody first applies a posted Name and
 * Level, then lists the root logger and every logger that has a level of its own. Each row is a
 * form that posts back to this page with the logger name hidden and a level chosen from LEVELS,
 * and a last row takes a typed logger name. Each change is logged with the session user's name.
 * getViewRight adds the logging right to the inherited view right.
 */
package com.brirodor.server.gui.web.pages;

import com.elsatra.common.SysTool;
import com.brirodor.server.gui.web.core.WebUtil;
import com.brirodor.server.logging.Log4jUtils;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.right.WebServerRightGroup;
import com.brirodor.server.rsc.user.User;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

/**
 * Shows the log levels of the root logger and of every logger with a level of its own, and sets
 * the level of a logger (posted Name and Level).
 */
public class LoggingPage extends AbstractPage {

  private static final Logger LOG = Logger.getLogger(LoggingPage.class);

  private static final String NAME_PARAM  = "Name";
  private static final String LEVEL_PARAM = "Level";
  private static final String ROOT_NAME   = "root";

  /**
   * The levels offered in every row's select box, in this order; each is mapped to its log4j Level
   * when a row is written.
   */
  private static final LogLevel[] LEVELS = { LogLevel.TRACE, LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR, LogLevel.FATAL };

  protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    writer.println("<script type=\"text/javascript\">");
    writer.println(" $(document).ready(function () {");
    // Turns the div that holds the logger table into a jqxPanel.
    writer.println("     $(\"#jqxpanel\").jqxPanel({ theme: 'rs-jqwidgets', height: '80%', width: '100%'});");
    writer.println("  });");
    writer.println(" </script>");
  }

  public void writeBody(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    final String inName = request.getParameter(NAME_PARAM);
    final String inLevel = request.getParameter(LEVEL_PARAM);
    String message = null;
    // A change needs a non-blank name and a level; without a Level the page only lists the
    // loggers.
    if(inName != null && inName.trim().length() > 0 && inLevel != null) {
      final String name = inName.trim();
      // With a null default, toLevel returns null for unknown text such as 'LOUD' instead of a
      // fallback level, so the page can report it.
      final Level level = Level.toLevel(inLevel, null);
      if(level == null) {
        message = "unknown level '" + inLevel + "'";
      }
      else {
        // The name root means the root logger, the same name getLevels shows for it; any other
        // name goes through Log4jUtils.
        if(name.equals(ROOT_NAME)) {
          LogManager.getRootLogger().setLevel(level);
        }
        else {
          Log4jUtils.setLoggerLevel(name, level);
        }
        User user = (User) session.getAttribute("com.brirodor.server.gui.web.core.SessionAttributes.USER");
        // Records who changed which level; a session without a user is logged as
        // User.UNKNOWN_USER.
        LOG.log(LogCode.SYS_0000_INFO, "log level of '" + name + "' set to " + level + " by " + (user == null ? User.UNKNOWN_USER : user.getName()));
        message = "log level of '" + name + "' set to " + level;
      }
    }

    writer.println("<div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");
    writer.println("<h1>Logging</h1>");
    writer.println("<p />");
    if(message != null) {
      writer.println("<p><b>" + SysTool.escapeXmlSpecialChars(message) + "</b></p>");
    }
    writer.println("<div id='jqxpanel' style='border-width:0px'>");
    writer.println("<table border='0' cellspacing='0' cellpadding='2' style='width:60%'>");
    writer.println("  <thead>");
    writer.println("    <tr>");
    writer.println("      <th align='left'>Logger</th>");
    writer.println("      <th align='left'>Level</th>");
    writer.println("      <th align='left'>Action</th>");
    writer.println("    </tr>");
    writer.println("  </thead>");
    writer.println("  <tbody>");
    for(Map.Entry<String, Level> entry : getLevels().entrySet()) {
      writeRow(writer, entry.getKey(), entry.getValue());
    }
    // The last row has no name and offers a text field, so a logger without a level of its own can
    // be given one.
    writeRow(writer, null, null);
    writer.println("  </tbody>");
    writer.println("</table>");
    writer.println("</div>");
    writer.println("</div>");
  }

  /**
   * Needs the logging right besides the view right.
   */
  @Override
  protected boolean getViewRight(HttpSession session) {
    User user = (User) session.getAttribute("com.brirodor.server.gui.web.core.SessionAttributes.USER");
    // The inherited view right is checked first; the logging right is looked up only when that
    // holds.
    return super.getViewRight(session) && user.hasRight(WebServerRightGroup.RIGHT_LOG);
  }

  public void terminate() {
  }

  /**
   * The root logger first, then the loggers with an own level by name.
   */
  private static Map<String, Level> getLevels() {
    // The TreeMap sorts the names; copying them behind root into a LinkedHashMap keeps root at the
    // top.
    final Map<String, Level> levels = new TreeMap<String, Level>();
    final Enumeration<?> loggers = LogManager.getCurrentLoggers();
    while(loggers.hasMoreElements()) {
      final org.apache.log4j.Logger logger = (org.apache.log4j.Logger) loggers.nextElement();
      // Loggers that only inherit a level return null here and are left out.
      if(logger.getLevel() != null) {
        levels.put(logger.getName(), logger.getLevel());
      }
    }
    final Map<String, Level> result = new LinkedHashMap<String, Level>();
    // Root is listed even when its level is null; its row then shows an empty level cell.
    result.put(ROOT_NAME, LogManager.getRootLogger().getLevel());
    result.putAll(levels);
    return result;
  }

  /**
   * Writes one logger with a form to change its level; without name a row to enter a logger.
   */
  private static void writeRow(PrintWriter writer, String name, Level level) {
    writer.println("    <tr>");
    writer.println("      <form method='post' action='/"+WebUtil.class2page(LoggingPage.class.getName())+"'>");
    if(name != null) {
      writer.println("      <td>"+SysTool.escapeXmlSpecialChars(name)+"<input type='hidden' name='"+NAME_PARAM+"' value='"+SysTool.escapeXmlSpecialChars(name)+"'/></td>");
      writer.println("      <td>"+(level == null ? "" : level.toString())+"</td>");
    }
    else {
      writer.println("      <td><input type='text' name='"+NAME_PARAM+"' value=''/></td>");
      writer.println("      <td></td>");
    }
    writer.println("      <td><select name='"+LEVEL_PARAM+"'>");
    for(LogLevel logLevel : LEVELS) {
      final Level l = Log4jUtils.getLog4jLevel(logLevel);
      // The option equal to the row's current level is preselected. With a null level, as in the
      // entry row, none is, so the browser shows the first option, TRACE.
      writer.println("        <option"+(l.equals(level) ? " selected" : "")+">"+l+"</option>");
    }
    writer.println("      </select>");
    writer.println("      <input id='RSButton' type='submit' value='Set'/></td>");
    writer.println("      </form>");
    writer.println("    </tr>");
  }


}
