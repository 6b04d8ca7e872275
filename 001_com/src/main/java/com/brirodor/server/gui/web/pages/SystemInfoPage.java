/*
 * Shows operating system, Java and runtime memory figures as an aligned text block and can copy
 * that block to the log. getSystemInfoArray collects name and value pairs in Info objects,
 * getSystemInfos joins their toString output one per line, and writeBody prints the result and
 * logs it when Copy to Log was pressed. Column widths come from static maxima in Info that every
 * constructed named entry updates.
 */
package com.brirodor.server.gui.web.pages;

import com.elsatra.common.SysTool;
import com.brirodor.server.gui.web.core.WebUtil;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SystemInfoPage extends AbstractPage {
  
  private static final Logger LOG    = Logger.getLogger(SystemInfoPage.class);
  private static final String TO_LOG = "log";

  protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    writer.println("<script type=\"text/javascript\">");
    writer.println(" $(document).ready(function () {");
    writer.println("     $('#jqxpanel').jqxPanel({ theme: 'rs-jqwidgets', height:'80%', width: '100%'});");
    writer.println("  });");
    writer.println(" </script>");
  }
  
  public void writeBody(HttpSession session, HttpServletRequest request, PrintWriter writer) {

    final String systemInfos = getSystemInfos();    
    writer.println("<div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");
    
    writer.println("<h1>System Information</h1>");
    writer.println("<p />");
    writer.println("<div id='jqxpanel'>");
    writer.println("  <pre><code>");
    writer.println(systemInfos);
    writer.println("  </code></pre>");
    writer.println("</div>");    
    writer.println("<p />");

    writer.println("<form method='post' action='/"+WebUtil.class2page(SystemInfoPage.class.getName())+"'>");  
    writer.println("  <input id='RSButton' type='submit' name='"+TO_LOG+"' value='Copy to Log'>");
    // This button has no name, so clicking it only reposts and recomputes the figures without
    // logging.
    writer.println("  <input id='RSButton' type='submit' value='Refresh'>");
    writer.println("</form>");

    if(request.getParameter(TO_LOG) != null) {
      LOG.log(LogCode.SYS_0000_INFO, systemInfos);
      writer.println("<p>copy command successful</p>");
    }
    
    writer.println("</div>");
  }
  
  public void terminate() {    
  }
  
  private Info[] getSystemInfoArray() {
    final Runtime      runtime   = Runtime.getRuntime();
    final List<Info>   infoList  = new ArrayList<Info>();
    
    infoList.add(new Info("operating system name",        System.getProperty("os.name")));
    infoList.add(new Info("operating system version",     System.getProperty("os.version")));
    infoList.add(new Info("operating system architecture",System.getProperty("os.arch")));
    // An empty Info prints as an empty string, so it becomes a blank separator line between
    // groups.
    infoList.add(new Info());
    infoList.add(new Info("java version",                 System.getProperty("java.version")));
    infoList.add(new Info());
    infoList.add(new Info());
    infoList.add(new Info("available processors",         runtime.availableProcessors()));
    infoList.add(new Info());
    // Runtime reports these memory values in bytes, and the long constructor right-aligns them.
    infoList.add(new Info("max memory",                   runtime.maxMemory()));
    infoList.add(new Info("total memory",                 runtime.totalMemory()));
    infoList.add(new Info("free memory",                  runtime.freeMemory()));
    
    return(infoList.toArray(new Info[0]));
  }
  
  private String getSystemInfos() {
    final StringBuilder builder     = new StringBuilder(4096);
    final Info[]        infoArray   = getSystemInfoArray();
    
    for(int i=0; i<infoArray.length; i++) {
      builder.append(infoArray[i].toString()+"\n");
    }
    
    return(builder.toString());
  }
  
  private static class Info {
    
    /**
     * These maxima are shared by all instances and never reset. Widths therefore only grow over
     * the class's lifetime, and every entry created so far, in this request or earlier ones,
     * affects the padding.
     */
    private static int  mMaxNameLen   = 0;
    private static int  mMaxValueLen  = 0;
    
    private String      mName         = null;
    private String      mValue        = null;
    private boolean     mRightAlign   = false;
    
    private Info() {
    }
    
    /**
     * When mName ends up null, the entry stays blank and the shared widths are left untouched.
     */
    private Info(String inName, String inValue, boolean inRightAlign) {
      mName         = SysTool.trim2Null(inName);
      if(mName != null) {
        mValue      = SysTool.trim2Null(inValue);
        mRightAlign = inRightAlign;
        mMaxNameLen  = updateLen(mMaxNameLen,  mName);
        mMaxValueLen = updateLen(mMaxValueLen, mValue); 
      }
    }
    
    private static int updateLen(int currentLen, String s) {
      return(s.length() > currentLen ? s.length() : currentLen);
    }
    
    private Info(String inName, String inValue) {
      this(inName, inValue, false);
    }
    
    private Info(String inName, long inValue) {
      this(inName, Long.toString(inValue), true);
    }
    
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      if(mName != null) {
        // The name plus ": " is padded and cut to mMaxNameLen+2 characters. With the longest name,
        // "operating system architecture", at 29 characters, "java version" becomes "java version:
        // " followed by 17 spaces, 31 characters in all.
        final String nameStr = mName+": "+SysTool.newString(' ',  mMaxNameLen);
        builder.append("  "+nameStr.substring(0, mMaxNameLen+2));
        if(mValue != null) {
          if(mRightAlign) {
            // Right alignment pads on the left and keeps the last mMaxValueLen characters. With a
            // width of 10, for example, "8" becomes nine spaces followed by "8".
            final String valueStr = SysTool.newString(' ',  mMaxValueLen)+mValue;
            builder.append(valueStr.substring(valueStr.length()-mMaxValueLen));
          }
          else {
            builder.append(mValue);
          }
        }
        builder.append("  ");
      }
      return(builder.toString());
    }
  }
  
}
