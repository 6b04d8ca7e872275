/*
 * Base for HTML pages served through Handler. handleRequest checks that the session's user holds
 * the view right, then writes a fixed head of stylesheets and scripts. It then lets the subclass
 * add to the head and write the body, and closes the document. Sessions without that right get a
 * 303 redirect to the refresh page and no HTML. Subclasses may call setJsModule to have a module
 * name emitted as a hidden input at the end of the body.
 */
package com.brirodor.server.gui.web.pages;

import com.brirodor.server.gui.web.core.Handler;
import com.brirodor.server.rsc.right.WebServerRightGroup;
import com.brirodor.server.rsc.user.User;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Response;

public abstract class AbstractPage implements Handler
{
    /**
     * Optional module name; when it is null, no hidden input is written.
     */
    private String mJsModule;

    /**
     * Called inside the body element, after the head has been closed.
     */
    protected abstract void writeBody(HttpSession pSession, HttpServletRequest pRequest, PrintWriter pWriter);

    /**
     * Called inside the head element after the shared scripts, so scripts added here can use
     * jQuery and the jqwidgets components.
     */
    protected abstract void expandHeader(HttpSession pSession, HttpServletRequest pRequest, PrintWriter pWriter);

    @Override
    public void handleRequest(HttpSession pSession, HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
    {
        // Set before getWriter so that the writer uses UTF-8.
        pResponse.setContentType("text/html;charset=UTF-8");

        final boolean viewRight = getViewRight(pSession);

        // The cast needs the response to be Jetty's Response, whose sendRedirect takes a status
        // code; any other response type throws ClassCastException.
        if (!viewRight)
        {
            // redirect untrusted attempts to view content
            ((Response) pResponse).sendRedirect(HttpServletResponse.SC_SEE_OTHER, "/Refresh.page");
        }
        else
        {
            PrintWriter out = pResponse.getWriter();

            // Fixed head shared by every page; jQuery loads before the jqwidgets core, and the
            // widgets load after the core.
            out.println("<!DOCTYPE HTML>");
            out.println("<html>");
            out.println("  <head>");
            out.println("    <title>Webserver</title>");
            out.println("    <meta charset=\"UTF-8\">");
            out.println("    <link rel='stylesheet' type='text/css' href='/styles/rss.css'>");
            out.println("    <link rel='stylesheet' type='text/css' href='/styles/chart.css'>");
            out.println("    <link rel='stylesheet' type='text/css' href='/styles/gauge.css'>");
            out.println("    <link rel='stylesheet' type='text/css' href='/jqwidgets/styles/jqx.base.css'>");
            out.println("    <link rel='stylesheet' type='text/css' href='/styles/rs-jqwidgets.css'>");
            out.println("    <script type='text/javascript' src='/scripts/jquery-1.11.1.min.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxcore.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxdata.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxdraw.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxchart.core.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxgauge.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxscrollbar.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxbuttons.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxdatatable.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxlistbox.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxdropdownlist.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxtooltip.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxinput.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxmenu.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxgrid.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxgrid.filter.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxgrid.sort.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxgrid.selection.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxgrid.edit.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxgrid.columnsresize.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxpanel.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/jqxcheckbox.js'></script>");
            out.println("    <script type='text/javascript' src='/jqwidgets/globalize.js'></script>");

            if (viewRight)
            {
                expandHeader(pSession, pRequest, out);
            }

            out.println("  </head>");
            out.println("  <body>");

            if (viewRight)
            {
                writeBody(pSession, pRequest, out);
            }

            // Written after the subclass body, so page scripts can read the module name from the
            // element with id jsmodule.
            if (mJsModule != null)
            {
                out.println("<input type='hidden' id='jsmodule' value='"+mJsModule+"'>");
            }

            out.println("  </body>");
            out.println("</html>");

            // Flushes so the page is sent; the writer is not closed here.
            out.flush();
        }
    }

    /**
     * Looks up the user under a fixed session attribute name, and a missing user means no right;
     * subclasses may override this to change the check.
     */
    protected boolean getViewRight(HttpSession pSession)
    {
        User user = (User) pSession.getAttribute("com.brirodor.server.gui.web.core.SessionAttributes.USER");
        return ((user != null) && user.hasRight(WebServerRightGroup.RIGHT_VIEW));
    }

    /**
     * The value belongs to the page instance, so every request to that page gets the same module.
     */
    protected void setJsModule(String pJsModule)
    {
        mJsModule = pJsModule;
    }
}
