/*
 * Renders the page for one CUC revision or for two. writeBody reads the posted parameters and gets
 * each revision through getRevision, which asks CucRevisionService only when the user's tenant may
 * see the name. writeComparison then writes an attribute table and a file table. Each table has
 * one value column for a single revision, or two columns with the differing rows marked for a
 * comparison. The file rows come from getFiles, which reads the stored zip archive and describes
 * each file by its uncompressed size and CRC32. Names and values from the request, the revisions
 * and the archives are escaped before they are written.
 */
package com.brirodor.server.gui.web.pages;

import com.elsatra.common.SysTool;
import com.brirodor.server.cuc.revision.CucRevision;
import com.brirodor.server.cuc.revision.CucRevisionService;
import com.brirodor.server.gui.web.core.WebUtil;
import com.brirodor.server.rsc.user.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * HTML page presenting the details of one CUC revision (posted Cuc and Rev) or the comparison of
 * two revisions (posted Diff, Cuc1, Rev1, Cuc2 and Rev2): their attributes and the files of their
 * archives.
 */
public class CucsPage extends AbstractPage {

	@Override
	protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter out) {
		out.println("    <script type='text/javascript'>");
		out.println("      $(document).ready(function () {");
		// Styles the Back to Revisions submit button that writeBody writes at the end, found by
		// its id backButton.
		out.println("        $('#backButton').jqxButton({ theme: 'rs-jqwidgets', height : 25, width: 200 });");
		out.println("      });");
		out.println("    </script>");
	}

	@Override
	protected void writeBody(HttpSession session, HttpServletRequest request, PrintWriter out) {
		// May be null; getRevision then reports each requested revision as not available.
		User user = (User)session.getAttribute("com.brirodor.server.gui.web.core.SessionAttributes.USER");
		out.println("    <div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");
		// Only the presence of Diff matters, not its value. Both revisions are looked up before
		// either is checked, so a comparison of two bad revisions shows two notes.
		if (request.getParameter("Diff") != null) {
			out.println("      <h1>BriroDor-Client Document Revision Comparison</h1>");
			CucRevision left = getRevision(user, request.getParameter("Cuc1"), request.getParameter("Rev1"), out);
			CucRevision right = getRevision(user, request.getParameter("Cuc2"), request.getParameter("Rev2"), out);
			if (left != null && right != null) {
				writeComparison(out, left, right);
			}
		} else {
			out.println("      <h1>BriroDor-Client Document Revision</h1>");
			CucRevision revision = getRevision(user, request.getParameter("Cuc"), request.getParameter("Rev"), out);
			if (revision != null) {
				// A null right side makes writeComparison write a single value column and mark no
				// row.
				writeComparison(out, revision, null);
			}
		}
		out.println("      <form method='post' action='/"+WebUtil.class2page(CucRevisionsPage.class.getName())+"'>");
		out.println("        <input type='submit' value='Back to Revisions' id='backButton' style='margin-top: 10px;'>");
		out.println("      </form>");
		out.println("    </div>");
	}

	@Override
	public void terminate() {
	}

	/**
	 * Looks up a revision visible to the user's tenant; writes a note and returns null otherwise.
	 */
	private static CucRevision getRevision(User user, String name, String rev, PrintWriter out) {
		CucRevision revision = null;
		// A name the tenant may not see gets the same note as a missing revision. The number is
		// trimmed, so ' 3 ' asks for revision 3, while 'x' fails to parse and also ends in the
		// note.
		if (name != null && rev != null && user != null && user.getTenant().isCucVisible(name)) {
			try {
				revision = CucRevisionService.getInstance().get(name, Integer.parseInt(rev.trim()));
			} catch (NumberFormatException e) {
				revision = null;
			}
		}
		if (revision == null) {
			// String.valueOf turns an absent parameter into the text null before it is escaped.
			out.println("      <p><b>Revision " + SysTool.escapeXmlSpecialChars(String.valueOf(rev)) + " of '" + SysTool.escapeXmlSpecialChars(String.valueOf(name)) + "' is not available</b></p>");
		}
		return revision;
	}

	/**
	 * Writes the attributes and the archive files of one revision, or of two side by side with
	 * the differing rows marked.
	 */
	private static void writeComparison(PrintWriter out, CucRevision left, CucRevision right) {
		Properties lp = left.getProperties();
		Properties rp = right == null ? null : right.getProperties();
		// The rows are the sorted union of both sides' keys, so a key present on one side only
		// still gets a row, with an empty cell on the other side.
		TreeSet<String> keys = new TreeSet<String>(lp.stringPropertyNames());
		if (rp != null) keys.addAll(rp.stringPropertyNames());

		out.println("      <h2>Attributes</h2>");
		out.println("      <table id='attributes' border='0' cellspacing='0' cellpadding='2' style='width:80%'>");
		writeHeadRow(out, "Attribute", left, right);
		for (String key : keys) {
			writeRow(out, key, lp.getProperty(key), rp == null ? null : rp.getProperty(key), rp != null);
		}
		out.println("      </table>");

		out.println("      <h2>Files</h2>");
		Map<String, String> lf = getFiles(left);
		Map<String, String> rf = right == null ? null : getFiles(right);
		TreeSet<String> names = new TreeSet<String>(lf.keySet());
		if (rf != null) names.addAll(rf.keySet());
		out.println("      <table id='files' border='0' cellspacing='0' cellpadding='2' style='width:80%'>");
		writeHeadRow(out, "File", left, right);
		for (String name : names) {
			writeRow(out, name, lf.get(name), rf == null ? null : rf.get(name), rf != null);
		}
		out.println("      </table>");
	}

	private static void writeHeadRow(PrintWriter out, String title, CucRevision left, CucRevision right) {
		out.println("        <thead><tr><th align='left'>" + title + "</th>");
		out.println("          <th align='left'>" + SysTool.escapeXmlSpecialChars(left.getName()) + " / " + left.getRevision() + "</th>");
		if (right != null) {
			out.println("          <th align='left'>" + SysTool.escapeXmlSpecialChars(right.getName()) + " / " + right.getRevision() + "</th>");
		}
		out.println("        </tr></thead>");
	}

	private static void writeRow(PrintWriter out, String key, String left, String right, boolean twoColumns) {
		// A row can differ only with two columns. A value on one side and null on the other
		// differs, two nulls do not: left '1' and right null gives a marked row with an empty
		// right cell.
		boolean differs = twoColumns && (left == null ? right != null : !left.equals(right));
		out.println("        <tr" + (differs ? " class='diff' style='background-color:#ffe0a0'" : "") + ">");
		out.println("          <td>" + SysTool.escapeXmlSpecialChars(key) + "</td>");
		out.println("          <td>" + (left == null ? "" : SysTool.escapeXmlSpecialChars(left)) + "</td>");
		if (twoColumns) {
			out.println("          <td>" + (right == null ? "" : SysTool.escapeXmlSpecialChars(right)) + "</td>");
		}
		out.println("        </tr>");
	}

	/**
	 * Returns the files of the revision's stored archive, each with its size and checksum.
	 */
	private static Map<String, String> getFiles(CucRevision revision) {
		// The TreeMap keeps the file rows sorted by entry name.
		Map<String, String> files = new TreeMap<String, String>();
		try {
			File file = revision.getZipFile();
			if (file != null && file.exists()) {
				ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
				try {
					byte[] buffer = new byte[8192];
					ZipEntry entry;
					// Directory entries hold no data and get no row.
					while ((entry = zip.getNextEntry()) != null) {
						if (entry.isDirectory()) continue;
						CRC32 crc = new CRC32();
						long size = 0;
						int n;
						// read returns -1 at the end of the current entry, so this loop covers
						// just that entry. size counts uncompressed bytes: reads of 8192, 8192 and
						// 100 give 16484.
						while ((n = zip.read(buffer)) > 0) {
							crc.update(buffer, 0, n);
							size += n;
						}
						files.put(entry.getName(), size + " bytes, crc " + Long.toHexString(crc.getValue()));
					}
				} finally {
					zip.close();
				}
			}
		} catch (IOException e) {
			// A read failure adds one pseudo row under '(archive)' instead of failing the page;
			// rows already read stay in the map.
			files.put("(archive)", "not readable: " + e.getMessage());
		}
		return files;
	}

}
