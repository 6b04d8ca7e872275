/*
 * Builds an HTML report: generate first copies the web resources packed in the jar holding this
 * class into the output directory, then writes scripts/menu.js, which assigns the menu tree to a
 * JavaScript variable. Callers fill that tree beforehand through getMenu, Menu.addItem,
 * Menu.getGroup and Group.addItem. Menus and groups are keyed by title and kept in insertion
 * order. Each toJson sets its children's indentation just before asking them for their text, so
 * depth in the tree decides the indentation.
 */
package com.brirodor.server.tools.report;

import com.brirodor.server.core.ProdInfoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HtmlReport {

	/**
	 * Matches jar entry names under web/ unless the rest begins with xslt/, .htaccess, .keystore
	 * or favicon.ico; the lookahead tests only that prefix, so web/xslt/a.xsl and
	 * web/favicon.ico.bak are both skipped while web/scripts/app.js is taken.
	 */
	private static final Pattern WEB_RESOURCES = Pattern.compile("^web/(?!xslt/|\\.htaccess|\\.keystore|favicon\\.ico).*$");

	private final File outDir;
	private final Environment environment;
	private final LinkedHashMap<String, Menu> menus = new LinkedHashMap<String, Menu>();

	/**
	 * The Environment reads the host name, OS, JVM and server version at once, so an unresolvable
	 * local host name ends construction with a RuntimeException.
	 */
	public HtmlReport(final File outDir) throws IOException {
		this.environment = new Environment();
		this.environment.setIndentation("  ");
		this.outDir = outDir;
	}

	/**
	 * Get-or-create: the first call for a title makes an empty Menu, later calls return that same
	 * object, so items added over several calls gather under one menu.
	 */
	public Menu getMenu(final String title) {
		Menu menu = this.menus.get(title);
		if (menu == null) {
			menu = new Menu(title);
			this.menus.put(title, menu);
		}

		return menu;
	}

	/**
	 * Extraction runs first so folders unpacked from the jar, such as scripts, exist before
	 * menu.js is written; PrintWriter throws FileNotFoundException when outDir/scripts is missing.
	 */
	public void generate() throws IOException {
		extractResourcesFromJar();
		writeJsonFile();
	}

	/**
	 * Produces a JavaScript array literal with unquoted keys rather than strict JSON, which is why
	 * it goes into a .js file. A comma follows each menu but the last: with three menus, commas
	 * follow the first and second; with none, the result is "[\n]".
	 */
	public String toJson() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[\n");
		int index = 0;
		for (final Menu menu : this.menus.values()) {
			menu.setIndentation("  ");
			sb.append(menu.toJson());
			if (index < this.menus.size() - 1)
				sb.append(",");
			sb.append("\n");
			index++;
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Escapes backslashes and double quotes for a JavaScript string literal. Backslashes go first,
	 * so the backslash added in front of each quote is not doubled.
	 */
	public static String escapeJsString(final String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Writes the UTF-8 text "var menus = [...];" over any existing file; the finally closes the
	 * writer even when toJson throws.
	 */
	private void writeJsonFile() throws IOException {
		final File file = new File(this.outDir, "scripts/menu.js");
		final PrintWriter pw = new PrintWriter(file, "UTF-8");
		try {
			pw.print("var menus = ");
			pw.print(toJson());
			pw.println(";");
		} finally {
			pw.close();
		}
	}

	/**
	 * Uses the code source location of this class; when that is a folder rather than a jar file,
	 * nothing is copied. Files are opened without creating parent folders, so each file's folder
	 * must already exist, from a directory entry met earlier in the jar or from before.
	 */
	private void extractResourcesFromJar() throws IOException {
		try {
			final File jarFile = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			if (jarFile.isFile()) {
				final ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(jarFile)));
				try {
					final int bufferSize = 4069;
					final byte[] buf = new byte[bufferSize];
					ZipEntry entry = zip.getNextEntry();
					while (entry != null) {
						if (WEB_RESOURCES.matcher(entry.getName()).matches()) {
							if (entry.isDirectory()) {
								// substring(4) drops the "web/" prefix, so web/scripts/ becomes
								// outDir/scripts; the entry web/ itself maps to outDir.
								final File output = new File(this.outDir, entry.getName().substring(4));
								if (!output.exists())
									output.mkdirs();
							} else {
								final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(this.outDir, entry.getName().substring(4))));
								try {
									// ZipEntry.getSize returns -1 for an unknown size, and the
									// cast keeps it as -1 for the size < 0 case below.
									final int size = (int) entry.getSize();
									int readed = 0;
									// Reads exactly the size recorded in the entry, or up to the
									// end of the entry when no size is recorded; a stream ending
									// before a recorded size is reported as an IOException naming
									// jar and entry.
									while (size < 0 || readed < size) {
										// With a known size each read asks for no more than what
										// is left: size 10000 reads 4069, 4069, then 1862.
										final int len = size < 0 ? bufferSize : Math.min(bufferSize, size - readed);
										final int count = zip.read(buf, 0, len);
										if (count != -1) {
											bos.write(buf, 0, count);
											readed += count;
										} else if (size < 0) {
											break;
										} else {
											throw new IOException("unexpected EOF in jar file '" + jarFile + "' while reading '" + entry.getName() + "'");
										}
									}
								} finally {
									bos.close();
								}
							}
						}
						entry = zip.getNextEntry();
					}
				} finally {
					zip.close();
				}
			}
		} catch (final URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Snapshot of host name, OS name, version and architecture, JVM name and version, and the
	 * server version from ProdInfoUtils, taken once and rendered by toJson as an object literal.
	 */
	public static final class Environment {
		private final String server;
		private final String os;
		private final String java;
		private final String rss;
		private String indentation = "";

		public Environment() {
			String host;
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (final UnknownHostException e) {
				throw new RuntimeException(e);
			}
			this.server = host;
			this.os = System.getProperty("os.name") + " (" + System.getProperty("os.version") + " - " + System.getProperty("os.arch") + ")";
			this.java = System.getProperty("java.vm.name") + " (" + System.getProperty("java.vm.version") + ")";
			this.rss = ProdInfoUtils.getServerVersion();
		}

		public void setIndentation(final String indentation) {
			this.indentation = indentation;
		}

		public String toJson() {
			final StringBuilder sb = new StringBuilder();
			sb.append(this.indentation).append("{\n");
			sb.append(this.indentation).append("  server : \"").append(this.server).append("\",\n");
			sb.append(this.indentation).append("  os     : \"").append(this.os).append("\",\n");
			sb.append(this.indentation).append("  java   : \"").append(this.java).append("\",\n");
			sb.append(this.indentation).append("  rss    : \"").append(this.rss).append("\"\n");
			sb.append(this.indentation).append("}");
			return sb.toString();
		}
	}

	/**
	 * Top-level menu: direct items plus titled groups, rendered items first, then groups. Its
	 * private constructor leaves creation to HtmlReport.getMenu.
	 */
	public static final class Menu {
		private final String title;
		private final List<Item> items = new ArrayList<Item>();
		private final LinkedHashMap<String, Group> groups = new LinkedHashMap<String, Group>();
		private String indentation = "";

		private Menu(final String title) {
			this.title = title;
		}

		void setIndentation(final String indentation) {
			this.indentation = indentation;
		}

		public void addItem(final Item item) {
			this.items.add(item);
		}

		/**
		 * Same get-or-create rule as HtmlReport.getMenu, keyed by group title within this menu;
		 * groups render in first-seen order.
		 */
		public Group getGroup(final String title) {
			Group group = this.groups.get(title);
			if (group == null) {
				group = new Group(title);
				this.groups.put(title, group);
			}
			return group;
		}

		/**
		 * Children get this menu's indentation plus four spaces, and commas separate all but the
		 * last entry of each array, so an empty item list renders as "items : [" followed directly
		 * by "],".
		 */
		public String toJson() {
			final StringBuilder sb = new StringBuilder();
			sb.append(this.indentation).append("{\n");
			sb.append(this.indentation).append("  title  : \"").append(escapeJsString(this.title)).append("\",\n");
			sb.append(this.indentation).append("  items : [\n");
			int index = 0;
			for (final Item item : this.items) {
				item.setIndentation(this.indentation + "    ");
				sb.append(item.toJson());
				if (index < this.items.size() - 1)
					sb.append(",");
				sb.append("\n");
				index++;
			}
			sb.append(this.indentation).append("  ],\n");
			sb.append(this.indentation).append("  groups : [\n");
			index = 0;
			for (final Group group : this.groups.values()) {
				group.setIndentation(this.indentation + "    ");
				sb.append(group.toJson());
				if (index < this.groups.size() - 1)
					sb.append(",");
				sb.append("\n");
				index++;
			}
			sb.append(this.indentation).append("  ]\n");
			sb.append(this.indentation).append("}");
			return sb.toString();
		}
	}

	/**
	 * Titled list of items inside a menu; its private constructor leaves creation to code inside
	 * HtmlReport, which does it in Menu.getGroup.
	 */
	public static final class Group {
		private final String title;
		private final List<Item> itemList = new ArrayList<Item>();
		private String indentation = "";

		private Group(final String title) {
			this.title = title;
		}

		void setIndentation(final String indentation) {
			this.indentation = indentation;
		}

		public void addItem(final Item item) {
			this.itemList.add(item);
		}

		public String toJson() {
			final StringBuilder sb = new StringBuilder();
			sb.append(this.indentation).append("{\n");
			sb.append(this.indentation).append("  title : \"").append(escapeJsString(this.title)).append("\",\n");
			sb.append(this.indentation).append("  items : [\n");
			int index = 0;
			for (final Item item : this.itemList) {
				item.setIndentation(this.indentation + "    ");
				sb.append(item.toJson());
				if (index < this.itemList.size() - 1)
					sb.append(",");
				sb.append("\n");
				index++;
			}
			sb.append(this.indentation).append("  ]\n");
			sb.append(this.indentation).append("}");
			return sb.toString();
		}
	}

	/**
	 * Leaf entry holding a title and a link; both pass through escapeJsString, so a link
	 * containing a\b is written as a\\b.
	 */
	public static final class Item {
		private final String title;
		private final String link;
		private String indentation = "";

		public Item(final String title, final String link) {
			this.title = title;
			this.link = link;
		}

		void setIndentation(final String indentation) {
			this.indentation = indentation;
		}

		public String toJson() {
			final StringBuilder sb = new StringBuilder();
			sb.append(this.indentation).append("{\n");
			sb.append(this.indentation).append("  title : \"").append(escapeJsString(this.title)).append("\",\n");
			sb.append(this.indentation).append("  link  : \"").append(escapeJsString(this.link)).append("\"\n");
			sb.append(this.indentation).append("}");
			return sb.toString();
		}
	}
}
