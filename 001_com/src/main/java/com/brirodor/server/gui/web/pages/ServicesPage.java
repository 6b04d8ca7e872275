/*
 * Lists every pooled service with a Start or Stop button and carries out the button's command when
 * the page is posted back. Each row's form posts to this same page with the service name and the
 * command opposite to the service's current state. writeBody applies that command before it reads
 * the service list, so the reply already shows the new state.
 */
package com.brirodor.server.gui.web.pages;

import com.brirodor.server.gui.web.core.WebUtil;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.service.core.Service;
import com.brirodor.server.service.core.ServicePool;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServicesPage extends AbstractPage {

  private static final Logger LOG = Logger.getLogger(ServicesPage.class);
  
  protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    writer.println("<script type=\"text/javascript\">");
    writer.println(" $(document).ready(function () {");
    writer.println("     $(\"#jqxpanel\").jqxPanel({ theme: 'rs-jqwidgets', height: '80%', width: '100%'});");
    writer.println("  });");
    writer.println(" </script>");
  }

  public void writeBody(HttpSession session, HttpServletRequest request, PrintWriter writer) {

    // A request without Name is a plain view. With Name, Command may still be null and is passed
    // through as it is. A ServicePoolException is only logged, so the page renders either way.
    final String inName = request.getParameter("Name");
    if(inName != null) {
      try {
        ServicePool.processServiceCommand(inName, request.getParameter("Command"));
      }
      catch(ServicePool.ServicePoolException e) {
        LOG.log(LogCode.DBG_ERROR, e.getMessage());
      }
    }
    
    writer.println("<div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");

    writer.println("<h1>Services</h1>");
    writer.println("<p />");
    
    Service[] services = ServicePool.getServices();
    int n = services.length;
    if(n > 0) {
      writer.println("<div id='jqxpanel' style='border-width:0px'>");
      writer.println("<table border='0' cellspacing='0' cellpadding='2' style='width:60%'>");
      writer.println("  <col width='2*'>");
      writer.println("  <col width='2*'>");
      writer.println("  <col width='1*'>");
      writer.println("  <thead>");
      writer.println("    <tr>");
      writer.println("      <th align='left'>Service</th>");
      writer.println("      <th align='left'>Type</th>");
      writer.println("      <th align='left'>Action</th>");
      writer.println("    </tr>");
      writer.println("  </thead>");
      writer.println("  <tbody>");
      for(int i=0; i<n; i++) {
        writer.println("    <tr>");
        writer.println("      <td>"+services[i].getInfo()+"</td>");
        writer.println("      <td>"+services[i].getClass().getSimpleName()+"</td>");
        writer.println("      <td>");
        // The form action is derived from this class name by WebUtil.class2page, so the post
        // returns to this page.
        writer.println("        <form method='post' action='/"+WebUtil.class2page(ServicesPage.class.getName())+"'>");
        writer.println("          <input type='hidden' name='Name' value='"+services[i].getName()+"'/>");
        writer.println("          <input type='hidden' name='Info' value='"+services[i].getInfo()+"'/>");
        // A started service offers STOP and a stopped one offers START. For example, clicking Stop
        // on a running service posts Command=STOP, and the reply then shows Start in that row.
        if(services[i].isStarted()) {
        writer.println("          <input type='hidden' name='Command' value='"+ServicePool.Command.STOP.name()+"'/>");
        writer.println("          <input id='RSButton' class='ServiceStartStop' type='submit' value='Stop'/>");
        }
        else {
        writer.println("          <input type='hidden' name='Command' value='"+ServicePool.Command.START.name()+"'/>");
        writer.println("          <input id='RSButton' class='ServiceStartStop' type='submit' value='Start'/>");
        }
        writer.println("        </form>");
        writer.println("      </td>");
        writer.println("    </tr>");
      }
      writer.println("  </tbody>");
    }
    writer.println("</table>");      
    writer.println("</div>");
    writer.println("</div>");
  }
  
  public void terminate() {
  }
  
}
