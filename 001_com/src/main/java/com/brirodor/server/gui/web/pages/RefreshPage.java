package com.brirodor.server.gui.web.pages;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Target after a login and after a refused view: it reloads the whole web GUI (the shell page),
 * so that the menu is built again for the rights of the session.
 */
public class RefreshPage extends AbstractPage {

  protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    writer.println("<script type=\"text/javascript\">");
    writer.println("  window.top.location.href = '/';");
    writer.println(" </script>");
  }

  public void writeBody(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    writer.println("<div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");
    writer.println("<p><a href='/' target='_top'>Continue</a></p>");
    writer.println("</div>");
  }

  /**
   * Everybody may see this page, it only leads back to the shell page.
   */
  @Override
  protected boolean getViewRight(HttpSession session) {
    return true;
  }

  public void terminate() {
  }

}
