/*
 * Renders an overview table with one row per visible project that has revisions, giving how many
 * of its revisions are in each of four statuses. writeBody writes a plain HTML table, and
 * expandHeader's ready script turns it into a jqxDataTable with a Show Revisions button per row.
 * That button posts the row's Name to CucRevisionsPage, which prefilters on it; the Show all
 * Revisions form posts nothing, so every revision is listed. The ready script also removes the
 * saved grid filter, so the revisions page never restores filters left from an earlier visit.
 */
package com.brirodor.server.gui.web.pages;

import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.revision.CucRevisionService;
import com.brirodor.server.gui.web.core.WebUtil;
import com.brirodor.server.rsc.user.User;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * HTML page presenting an overview of all available CUCs.
 */
public class CucsOverviewPage extends AbstractPage {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter out) {
		out.println("    <script type='text/javascript'>");
		out.println("      $(document).ready(function () {");
		out.println();
		out.println("        sessionStorage.removeItem(\""+CucRevisionsPage.SESSION_STORAGE_KEY_FILTER+"\");");  //remove the "filterinformation" from the sessionStorage to avoid double using
		out.println();
		out.println("        var getLocalization = function () {");
		out.println("          var localizationobj = {};");
		// Only a default locale equal to plain English yields a dot as decimal separator; en_US,
		// for example, gets a comma.
		out.println("          localizationobj.decimalseparator = " + (Locale.getDefault().equals(Locale.ENGLISH) ? "\".\"" : "\",\"") + ";");
		out.println("          localizationobj.thousandsseparator = " + (Locale.getDefault().equals(Locale.ENGLISH) ? "\",\"" : "\".\"") + ";");
		out.println("          return localizationobj;");
		out.println("        };");
		out.println();
		out.println("        var escapeHtml = function (value) {");
		out.println("          return String(value).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/\"/g, '&quot;').replace(/'/g, '&#39;');");
		out.println("        };");
		out.println();
		// Posts the row's Name to the revisions page, where it becomes an equal filter on the Name
		// column.
		out.println("        var buttonRenderer = function (row, column, value, rowData) {");
		out.println("          var form = \"<form method='post' action='/"+WebUtil.class2page(CucRevisionsPage.class.getName())+"'>\";");
		out.println("          form += \"<input type='hidden' name='Name' value='\" + escapeHtml(rowData.Name) + \"'>\";");
		out.println("          form += \"<input type='submit' name='submit' id='RSButton' value='Show Revisions'>\";");
		out.println("          form += \"</form>\";");
		out.println("          return form;");
		out.println("        };");
		out.println();
		out.println("        $('#jqxdatatable').jqxDataTable(");
		out.println("          {");
		out.println("            width: '100%',");
		out.println("            height: '80%',");
		out.println("            altRows: true,");
		out.println("            sortable: true,");
		out.println("            columnsResize: true,");
		out.println("            theme: 'rs-jqwidgets',");
		out.println("            localization: getLocalization(),");
		out.println("            columns: [");
		out.println("              { text: 'Name', datafield: 'Name', width: '40%', cellsalign: 'left' },");
		out.println("              { text: 'Challenger', datafield: 'Challenger', width: '12%', cellsalign: 'right', align: 'center', sortable: false},");
		out.println("              { text: 'Ready for Production', datafield: 'Rfp', width: '12%', cellsalign: 'right', align: 'center', sortable: false },");
		out.println("              { text: 'Operational', datafield: 'Operational', width: '12%', cellsalign: 'right', align: 'center', sortable: false },");
		out.println("              { text: 'Archived', datafield: 'Archived', width: '12%', cellsalign: 'right', align: 'center', sortable: false },");
		// The Action column has no data field; its content comes only from buttonRenderer.
		out.println("              { text: 'Action', datafield: null, width: '12%', cellsalign: 'center', align: 'center', cellsRenderer: buttonRenderer, sortable: false}");
		out.println("            ]");
		out.println("          }");
		out.println("        );");
		out.println();
		out.println("        $('#allRevisionsButton').jqxButton({ theme: 'rs-jqwidgets', height : 25, width: 150 });");
		
		out.println("      });");
		out.println("    </script>");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void writeBody(HttpSession session, HttpServletRequest request, PrintWriter out) {
		out.println("    <div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");
		out.println("      <h1>BriroDor-Client Document Overview</h1>");
		out.println("      <p />");
		writeCucsOverview(out, session);
		out.println("    </div>");
	}
	
	/**
	 * Write the overall table of the CUCs.
	 */
	private void writeCucsOverview(PrintWriter out, HttpSession session) {
		// When the session has no user, the loop below writes no rows and the table body stays
		// empty.
		User user = (User)session.getAttribute("com.brirodor.server.gui.web.core.SessionAttributes.USER");
		out.println("      <table id='jqxdatatable'>");
		out.println("        <thead>");
		out.println("          <tr>");
		out.println("            <th>Name</th>");
		out.println("            <th>Challenger</th>");
		out.println("            <th>Rfp</th>");
		out.println("            <th>Operational</th>");
		out.println("            <th>Archived</th>");
		out.println("            <th>View</th>");
		out.println("          </tr>");
		out.println("        </thead>");
		out.println("        <tbody>");
		CucRevisionService revisionService = CucRevisionService.getInstance();
		String[] projectNames = revisionService.getProjectNames();
		// Sorted by natural String order, so uppercase names come before lowercase ones.
		Arrays.sort(projectNames);
		for (String projectName : projectNames) {
			if (user != null && user.getTenant().isCucVisible(projectName)) {
				// Projects without any revision are left out of the table.
				if (revisionService.getRevisions(projectName).size() != 0) {
					out.println("          <tr>");
					out.println("            <td>" + escapeHtml(projectName) + "</td>");
					// Each status cell shows the count returned by the service for that project
					// and status.
					out.println("            <td>" + revisionService.size(projectName, Status.CHALLENGER) + "</td>");
					out.println("            <td>" + revisionService.size(projectName, Status.RFP) + "</td>");
					out.println("            <td>" + revisionService.size(projectName, Status.OPERATIONAL) + "</td>");
					out.println("            <td>" + revisionService.size(projectName, Status.ARCHIVED) + "</td>");
					out.println("          </tr>");
				}
			}
		}
		out.println("        </tbody>");
		out.println("      </table>");
		out.println();
		// Posts no Name, so the revisions page adds no prefilter and lists every visible revision.
		out.println("      <form name=\"showAllRevisions\" method='post' action='/"+WebUtil.class2page(CucRevisionsPage.class.getName())+"'>");
		out.println("        <input type='submit' value='Show all Revisions' id='allRevisionsButton' style='margin-top: 10px;'>");
		out.println("      </form>");
		out.println();
	}
	
	/**
	 * Encodes a value as HTML text.
	 */
	private static String escapeHtml(String value) {
		// Characters are replaced one at a time, so the order of the cases does not matter and
		// nothing is escaped twice. A null value throws NullPointerException.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void terminate() {
		
	}
}
