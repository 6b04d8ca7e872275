/*
 * Writes the login form for the container's FORM authentication. The same page is shown after a
 * failed login, when the posted j_username is still in the request, and then it adds an error line
 * and fills in that name.
 */
package com.brirodor.server.gui.web.pages;

import com.elsatra.common.SysTool;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The FORM login page: it posts j_username and j_password to /j_security_check. It is also the
 * error page of a failed login, which then still carries the posted user name.
 */
public class LoginPage extends AbstractPage {

  protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    writer.println("<script type=\"text/javascript\">");
    writer.println(" $(document).ready(function () {");
    writer.println("     $('#RSButton').jqxButton({ theme: 'rs-jqwidgets', height: 25, width: 120 });");
    // Puts the cursor in the user field when the page loads.
    writer.println("     $('#j_username').focus();");
    writer.println("  });");
    writer.println(" </script>");
  }

  public void writeBody(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    final String failedName = request.getParameter("j_username");
    writer.println("<div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");
    writer.println("<h1>Login</h1>");
    writer.println("<p />");
    // The name parameter is present only on the failed-login request, so its presence alone
    // selects the error line.
    if(failedName != null) {
      writer.println("<p class='error'><b>Login failed: invalid user name or password, or no access to the web server</b></p>");
    }
    writer.println("<form method='post' action='/j_security_check'>");
    writer.println("  <table border='0' cellspacing='0' cellpadding='4'>");
    writer.println("    <tr><td><label for='j_username'>User</label></td>");
    // The failed name is escaped before it goes back into the value attribute, so the user can
    // retry without typing it again.
    writer.println("        <td><input type='text' id='j_username' name='j_username' value='"+(failedName == null ? "" : SysTool.escapeXmlSpecialChars(failedName))+"'></td></tr>");
    writer.println("    <tr><td><label for='j_password'>Password</label></td>");
    writer.println("        <td><input type='password' id='j_password' name='j_password'></td></tr>");
    writer.println("    <tr><td></td><td><input id='RSButton' type='submit' value='Login'></td></tr>");
    writer.println("  </table>");
    writer.println("</form>");
    writer.println("</div>");
  }

  /**
   * Everybody may see the login page.
   */
  @Override
  protected boolean getViewRight(HttpSession session) {
    // Has to be true, since a visitor without a session user must reach this page to log in.
    return true;
  }

  public void terminate() {
  }

}
