/*
 * Runs the interface export, revision diff and revision migration tools as child processes on
 * files written into a temporary folder. The first test writes unit files with CucTestSupport,
 * exports them to HTML and XML, and feeds two XML exports to the diff tool, which is started with
 * the report jar on its class path. The second test writes Java-serialized files whose class names
 * are replaced by the names the migration tool expects. It then runs the tool twice to check that
 * the migrated output can be read again.
 */
package com.brirodor.server.tools;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.tools.ToolRun.*;
import static org.junit.Assert.*;

import com.brirodor.server.cuc.CucTestSupport;
import com.brirodor.server.tools.migration.ProjectData;
import com.elsatra.FormatedDateTime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ExportCucInterface and CucRevisionDiff on units of the runtime stand-in, and CucRevisionMigration on files of version 3. */
public class CucToolsTest {

	/**
	 * A new folder for each test, since both tests write server and unit files into its root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportedInterfacesOfTwoRevisionsAreDiffed() throws Exception {
		File dir = tmp.getRoot(), rev1 = tmp.newFolder("rev1"), rev2 = tmp.newFolder("rev2");
		// The second argument sets the default of AGE, as the later XML check for 30 shows.
		write(new File(rev1, "Unit.mdr"), CucTestSupport.mdr("Unit", 30));
		write(new File(rev1, "Other.mdr"), CucTestSupport.mdr("Other", 1));
		// another editor: the roots of the two exports differ in an attribute
		write(new File(rev2, "Unit.mdr"), CucTestSupport.mdr("Unit", 40).replace("| Score  |", "| Total score |") + "editedBy = bob\n");
		// a folder: one page a unit and an index page
		assertRun(run(rev1, "ExportCucInterface", "-ntrue"), 0);
		String index = read(new File(rev1, "indexFile.html"));
		assertTrue(index, index.contains("href=\"Other.mdr.html\">Other.mdr</a>") && index.contains("href=\"Unit.mdr.html\">Unit.mdr</a>"));
		assertTrue(read(new File(rev1, "Unit.mdr.html")).contains("<td><nobr>AGE</nobr></td>"));
		// one unit as XML
		assertRun(run(dir, "ExportCucInterface", "-irev1/Unit.mdr", "-eXML", "-ntrue"), 0);
		assertRun(run(dir, "ExportCucInterface", "-irev2/Unit.mdr", "-exml", "-ntrue"), 0);
		String xml = read(new File(rev1, "Unit.mdr.xml"));
		assertTrue(read(new File(rev2, "Unit.mdr.xml")).contains(" editor=\"bob\""));
		assertTrue(xml, xml.contains("<Var inOut=\"In\" index=\"0\" id=\"AGE\" name=\"Age\" type=\"DT_U16\">\n            <Default>30</Default>"));

		// startWith puts the report jar on the class path. Output goes under diff, with the page
		// in diff/diff and the menu script in diff/scripts.
		assertRun(ToolRun.startWith(ReportToolsTest.reportJar(dir), dir, "CucRevisionDiff", "-lrev1/Unit.mdr.xml", "-rrev2/Unit.mdr.xml", "-odiff").finish(), 0,
				"successfully generated diff report");
		String html = read(new File(dir, "diff/diff/diff.html"));
		// AGE's default changed from 30 to 40, so one row carries the deleted old value, marked
		// with the first diff id, and the inserted new one.
		assertTrue(html, html.contains("<h2 id=\"") && html.contains("\">Var id=AGE inOut=In index=0 name=Age type=DT_U16</h2>\n<table>\n"
				+ "<tr><td>Default</td><td><span id=\"diff_id_1\" class=\"delete\">30</span><span class=\"insert\">40</span></td></tr>"));
		// a renamed variable is deleted and inserted whole
		assertTrue(html, html.contains("name=Score type=DT_DOUBLE</h2>") && html.contains("name=Total score type=DT_DOUBLE</h2>")
				&& html.contains("<span id=\"diff_id_2\" class=\"delete\">") && !html.contains("diff_id_3"));
		// The menu links each diff id to its anchor in the diff page and lists the ids for search.
		String menu = read(new File(dir, "diff/scripts/menu.js"));
		assertTrue(menu, menu.contains("title  : \"Cuc Revisions\"") && menu.contains("link  : \"diff/diff.html#diff_id_1\"")
				&& menu.contains("var search = {") && menu.contains("id : \"diff_id_2\"") && menu.contains("title          : \"Var id=AGE inOut=In index=0 name=Age type=DT_U16\""));
	}

	/** Stands in for a class of version 3 in a serialized stream; the stream gets the old class name. */
	static class V3MetaData implements Serializable {
		private static final long serialVersionUID = 607607377L;

		/**
		 * Writes no default field data, only this fixed sequence, so the migration reader gets
		 * exactly these values in exactly this order.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(3); // version
			out.writeObject("Unit");
			out.writeInt(2); // revision
			out.writeInt(3); // status operational
			out.writeInt(1); // cuc version
			out.writeObject("alice"); // last change: by, then on
			out.writeObject(new FormatedDateTime());
			for (int i = 0; i < 6; i++) out.writeObject(null); // no RfP, confirmation, retirement: two nulls each
			// Seven strings close the record; the four empty ones fill fields that hold no value
			// here.
			for (String s : new String[] { "comment", "1.0", "lic", "", "", "", "" }) out.writeObject(s);
		}
	}

	/** Java serialization of the object with the class name in the stream replaced. */
	private static byte[] serialized(Object o, String className, String oldName) throws Exception {
		// Java serialization writes each class name as modified UTF-8, with two length bytes
		// before the characters. Matching a zero high byte plus the length byte pins the whole
		// name; a 20-character name, for example, is found as 0x00, 0x14, name. The pattern
		// therefore fits names shorter than 256 characters.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		// ISO-8859-1 maps each byte to one char and back again, so every byte apart from the
		// replaced name stays unchanged.
		String s = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		return s.replace((char) 0 + "" + (char) className.length() + className, (char) 0 + "" + (char) oldName.length() + oldName)
				.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void cucRevisionMigrationConvertsTheFilesOfVersion3() throws Exception {
		File dir = tmp.getRoot();
		// The migration tool reads the revision folder from the Client section of this ini,
		// relative to its working folder.
		write(new File(dir, "server.ini"), "[Client]\nCucRevisionDir=rsx\n");
		new File(dir, "rsx/opl").mkdirs();
		TreeMap<String, ProjectData> projects = new TreeMap<>();
		projects.put("Unit", new ProjectData(2));
		// A map keyed by project name, written under the replaced ProjectData class name. The tool
		// turns it into an XML file and deletes the .bin file.
		Files.write(new File(dir, "rsx/PrjData.bin").toPath(), serialized(projects, ProjectData.class.getName(), "com.brirodor.bos.revision.ProjectData"));
		// The tool renames this file to Unit_2.rsx, as the expected log line shows.
		File rsx = new File(dir, "rsx/opl/Unit_5f_2.rsx");
		Files.write(rsx.toPath(), serialized(new V3MetaData(), V3MetaData.class.getName(), "com.brirodor.bos.revision.MetaData"));

		assertRun(run(dir, "CucRevisionMigration", "server.ini"), 0, "successfully migrated rsx/PrjData.bin to rsx/", "successfully migrated file rsx/opl/Unit_5f_2.rsx",
				"renamed file from 'Unit_5f_2.rsx' to 'Unit_2.rsx'");
		assertFalse(new File(dir, "rsx/PrjData.bin").exists());
		// The XML file's name is not fixed, so it is found by its extension, and exactly one must
		// exist.
		String[] config = new File(dir, "rsx").list((d, n) -> n.endsWith(".xml"));
		assertEquals(1, config.length);
		String xml = read(new File(dir, "rsx/" + config[0]));
		assertTrue(xml, xml.contains("Unit") && xml.contains("2"));
		// the migrated file is read as a revision of the current version
		ToolRun again = run(dir, "CucRevisionMigration", "server.ini");
		assertRun(again, 0, "successfully migrated file rsx/opl/Unit_2.rsx");
		// The second pass must find no migration error, and the editor name written by V3MetaData
		// must still be in the file.
		assertFalse(again.err, again.err.contains("error while migrating"));
		assertTrue(read(new File(dir, "rsx/opl/Unit_2.rsx")).contains("alice"));
	}
}
