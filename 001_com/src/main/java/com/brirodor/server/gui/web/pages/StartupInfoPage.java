/*
 * Shows the product startup information from ProdInfoUtils, reformatted line by line inside a
 * scrollable panel, and can copy the same text to the log. The form posts back to this page, and
 * the log entry is written only on a request that carries the button's parameter.
 */
package com.brirodor.server.gui.web.pages;

import com.brirodor.server.core.ProdInfoUtils;
import com.brirodor.server.gui.web.core.WebUtil;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class StartupInfoPage extends AbstractPage {
  
  private static final Logger LOG     = Logger.getLogger(StartupInfoPage.class);
  private static final String LOG_PARAM = "log";
 
  protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    writer.println("<script type=\"text/javascript\">");
    writer.println(" $(document).ready(function () {");
    writer.println("     $('#jqxpanel').jqxPanel({ theme: 'rs-jqwidgets', height: '80%', width: '100%'});");
    writer.println("  });");
    writer.println(" </script>");
  }
  
  public void writeBody(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    final String transformedBody = transform(ProdInfoUtils.getProdinfo(true));
    writer.println("<div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");
      
    writer.println("<h1>Startup Information</h1>");   
    writer.println("<p />");
    writer.println("<div id='jqxpanel'>");
    writer.println("  <pre><code>");
    writer.println(transformedBody);
    writer.println("  </code></pre>");
    writer.println("</div>");    
    writer.println("<p />");
    writer.println("<form method='post' action='/"+WebUtil.class2page(StartupInfoPage.class.getName())+"'>");
    writer.println("  <input id='RSButton' type='submit' name='"+LOG_PARAM+"' value='Copy to Log'>");
    writer.println("</form>");
    // The browser sends the log parameter only when this submit button is clicked, because the
    // name sits on the button. Without a session, nothing is logged.
    boolean doLog = (session != null)&&(request.getParameter(LOG_PARAM) != null);
    if(doLog) {
      LOG.log(LogCode.SYS_0000_INFO, transformedBody);
      writer.println("<span style='margin-top:10px;'>copy command successful</span>");
    }

    writer.println("</div>");
  }
  
  public void terminate() {    
  }
  
  /**
   * StringTokenizer treats both \n and \r as delimiters and drops empty tokens, so blank lines
   * vanish and a CRLF counts as one break. For example, "a\r\n\r\nb" yields "  a  \n  b  \n", and
   * null input yields an empty string.
   */
  private String transform(String inBody) {
    final StringBuilder builder = new StringBuilder(4096);
    if(inBody != null) {
      final StringTokenizer st = new StringTokenizer(inBody, "\n\r");
      while(st.hasMoreTokens()) {
        builder.append("  "+st.nextToken()+"  \n");
      }
    }
    return(builder.toString());
  }
  
}
