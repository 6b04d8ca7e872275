/*
 * Shows the profile stored in the session as a table of sections and key-value entries inside a
 * scrollable jqxPanel. The header script turns the div with id jqxpanel into the panel once the
 * document is ready, and writeBody fills that div.
 */
package com.brirodor.server.gui.web.pages;

import com.elsatra.profile.Profile;
import com.elsatra.profile.Section;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ConfigurationPage extends AbstractPage
{
    @Override
    protected void expandHeader(HttpSession pSession, HttpServletRequest pRequest, PrintWriter pWriter)
    {
        pWriter.println("<script type=\"text/javascript\">");
        pWriter.println(" $(document).ready(function () {");
        pWriter.println("     $(\"#jqxpanel\").jqxPanel({ theme: 'rs-jqwidgets', height: '90%', width: '100%'});");
        pWriter.println("  });");
        pWriter.println(" </script>");
    }

    @Override
    public void writeBody(HttpSession pSession, HttpServletRequest pRequest, PrintWriter pWriter)
    {
        pWriter.println("<div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");
        pWriter.println("<h1>Configuration</h1>");
        pWriter.println("<p />");
        pWriter.println("<div id='jqxpanel'>");
        // Without a profile in the session, the panel is left empty.
        Profile profile = (Profile) pSession.getAttribute("com.brirodor.server.gui.web.core.SessionAttributes.PROFILE");
        if (profile != null)
        {
            // Becomes true once the table has been opened; while it is false, the next shown
            // section opens the table instead of adding a spacer row.
            boolean first = false;

            Section nextSection;
            String nextSectionName;
            String nextKey;
            String nextValue;

            for (Iterator<Section> sectionIter = profile.getSections().values().iterator(); sectionIter.hasNext(); /* nop */)
            {
                nextSection = sectionIter.next();
                nextSectionName = nextSection.getName();

                // Skips the unnamed section only when it has no entries; an unnamed section with
                // entries is shown under the header [].
                if (nextSectionName.equals("") && nextSection.getEntryCount() <= 0)
                {
                    continue;
                }

                if (first)
                {
                    pWriter.println("<tr><td colspan='3'>&nbsp;</td></tr>");
                }
                else
                {
                    pWriter.println("<table style='border-spacing:0;padding:0;'><colgroup><col /><col width='20'/><col /></colgroup>");

                    first = true;
                }

                // Section header row spanning all three columns, with the name in brackets.
                pWriter.println("<tr><td align='left' colspan='3'><span style='color: #518EA4; font-weight: bold;'><code>[" + nextSectionName + "]</code></span></td></tr>");

                for (Map.Entry nextEntry : nextSection.getEntries())
                {
                    nextKey = (String) nextEntry.getKey();
                    nextValue = (String) nextEntry.getValue();

                    // An entry without a value is shown as its bare key across all three columns.
                    if (nextValue != null)
                    {
                        pWriter.println("<tr><td align='left'><code>" + nextKey + "</code></td><td align='center'><code>=</code></td><td align='left'><code>" + nextValue + "</code></td></tr>");
                    }
                    else
                    {
                        pWriter.println("<tr><td align='left' colspan='3'><code>" + nextKey + "</code></td></tr>");
                    }
                }
            }

            // Closes the table only if some section opened it, so a profile whose only section is
            // an empty unnamed one writes no table.
            if (first)
            {
                pWriter.println("</table>");
            }
        }

        pWriter.println("</div>");
        pWriter.println("</div>");
    }

    @Override
    public void terminate()
    {
        // nothing
    }
}
