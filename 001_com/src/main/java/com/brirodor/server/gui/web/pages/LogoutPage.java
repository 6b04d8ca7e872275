package com.brirodor.server.gui.web.pages;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Response;

/**
 * Ends the session of the user (which logs him out) and leads to the refreshed shell page.
 */
public class LogoutPage extends AbstractPage {

  @Override
  public void handleRequest(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      session.invalidate();
    }
    catch(IllegalStateException e) {
      // already invalidated
    }
    ((Response) response).sendRedirect(HttpServletResponse.SC_SEE_OTHER, "/Refresh.page");
  }

  protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter writer) {
  }

  public void writeBody(HttpSession session, HttpServletRequest request, PrintWriter writer) {
  }

  public void terminate() {
  }

}
