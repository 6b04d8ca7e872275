/*
 * Fills local-variable providers inside this JVM through ProviderPool from a generated server.ini
 * and shuts the pool down. The store tools then run as child processes on the files left behind.
 * The first test chains the cache tools: restore from a backup copy, migrate an index rewritten in
 * an older format, move the cache into a memory store, and scan the result. The second test sets
 * up a Derby database with a Java stored procedure and checks that the anonymizer writes digested
 * keys to one provider and procedure-encoded fields to another.
 */
package com.brirodor.server.tools;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.tools.ToolRun.*;
import static org.junit.Assert.*;

import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.localvar.LocalVarProvider;
import com.brirodor.server.tools.migration.LocalVarCacheIndexHeaderMigration;
import com.brirodor.server.tools.migration.LocalVarStringMigration;
import com.elsatra.profile.Profile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The local-variable store tools on the files of LocalVarCacheProvider and LocalVarMemoryProvider filled here through the ProviderPool. */
public class LocalVarToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Fills the providers of server.ini as the server does, then stops them so that the tools own the files. */
	private static void fill(File serverIni, String... providerKeyValues) throws Exception {
		Profile profile = new Profile(serverIni.getPath());
		DatabaseFactory.initialize(profile);
		ProviderPool.startup(profile);
		try {
			// The arguments must come in triples of provider name, key and value.
			for (int i = 0; i < providerKeyValues.length; i += 3) {
				ProviderPool.get(providerKeyValues[i], LocalVarProvider.class).put(providerKeyValues[i + 1], providerKeyValues[i + 2]);
			}
		} finally {
			// Runs in finally, so the pool is stopped even when a put fails.
			ProviderPool.shutdown();
		}
	}

	@Test
	public void cacheIsRestoredMigratedMovedIntoMemoryAndScanned() throws Exception {
		File dir = tmp.getRoot();
		String d = dir.getPath();
		// KeyLen 16 is the key length that downgradeIndexToVersion2 hands to the entry reader.
		File ini = write(new File(dir, "server.ini"), "[Provider]\nLVC=LocalVarCacheProvider\nLVM=LocalVarMemoryProvider\n"
				+ "[LVC]\nLocalVarObject=LocalVarString\nKeyLen=16\nLocalVarLen=20\nEntriesPerFile=100\nIndexPath=" + d + "/lvc\n1=" + d + "/lvc/d1\nBackupPath=" + d + "/lvcbak\n"
				+ "[LVM]\nDaysInMemory=0\nBackupDir=" + d + "/lvm\nBackupTime=03:00:00\n");
		fill(ini, "LVC", "K1", "one", "LVC", "K2", "two", "LVC", "K3", "three");

		// lost cache files come back from a copy of the backup journal
		File saved = tmp.newFolder("saved");
		// The backup journal is copied before the cache data and index are deleted, and Restore
		// then reads the copy in saved.
		for (File f : new File(dir, "lvcbak").listFiles()) Files.copy(f.toPath(), new File(saved, f.getName()).toPath());
		for (File f : new File(dir, "lvc/d1").listFiles()) f.delete();
		new File(dir, "lvc/localvar.idx").delete();
		assertRun(run(dir, "Restore", "server.ini", "LVC", "saved", "true"), 0, "reading 1 unzipped backup files...", "1/1 = lv_");
		assertTrue(new File(dir, "lvc/localvar.idx").isFile());

		// an index file of version 2 (without the entries' time) is migrated to the current version
		downgradeIndexToVersion2(new File(dir, "lvc/localvar.idx"));
		assertRun(run(dir, "LocalVarCacheMigration", "server.ini", "LVC", "true"), 0, "localvar.idx migrated: 3 entries", "Migration successful");
		// A second run without the flag finds the current version and changes nothing.
		assertRun(run(dir, "LocalVarCacheMigration", "server.ini", "LVC"), 0, "the cache is already up-to-date. No migration is needed.");

		// The counts show that all three restored entries moved into the memory store.
		assertRun(run(dir, "LocalVarCache2Memory", "server.ini", "LVC", "LVM"), 0, "local variables initialization complete - local variables: 3",
				"variables transferred: 3", "variables in memory pool: 3");

		// The scanner reads LVM's backup folder lvm directly and exports every entry as a
		// pipe-separated row.
		ToolRun scan = run(dir, "LocalVarMemoryScanner", "lvm", "lvm.csv", "ExportData");
		assertRun(scan, 0, "entries = 3, uncompressed total = ", "exported data to file 'lvm.csv'");
		String csv = read(new File(dir, "lvm.csv"));
		assertTrue(csv, csv.startsWith("compressor|charset|keyLen|keyString|lastDay|daysInMemory|unpackedSize|packedSize|data\n"));
		// Each value appears in quotes inside the row.
		for (String kv : new String[] { "|K1|", "\"one\"", "|K2|", "\"two\"", "|K3|", "\"three\"" }) assertTrue(csv, csv.contains(kv));
	}

	/** Rewrites a current (version 4) index as version 2 wrote it: header without key length, entries without time. */
	private static void downgradeIndexToVersion2(File index) throws Exception {
		// The current index is moved aside and read, while the rewritten copy takes the original
		// name.
		File v4 = new File(index.getPath() + ".v4");
		Files.move(index.toPath(), v4.toPath());
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(v4)));
				DataOutputStream out = new DataOutputStream(new FileOutputStream(index))) {
			// Writes the four magic bytes directly and skips the same four in the input.
			out.write(new byte[] { 'F', 'p', 'C', 0 });
			in.skipBytes(4);
			int version = in.readInt();
			assertEquals(4, version);
			out.writeInt(2);
			for (int i = 0; i < 3; i++) out.writeInt(in.readInt()); // LocalVarLen, EntriesPerFile, MaxPath
			in.skipBytes(12); // KeyLen, hash code, reserved
			LocalVarStringMigration entry = new LocalVarStringMigration();
			try {
				while (true) {
					// Reads one version 4 entry with key length 16 and writes it in the version 2
					// layout. The loop ends when read hits end of file and throws EOFException.
					entry.read(in, 16, 4);
					entry.write(out, 16, 2);
				}
			} catch (EOFException end) {
				// all entries copied
			}
		}
		v4.delete();
		// Reading the header back confirms that the file now declares version 2.
		assertEquals(2, versionOf(index));
	}

	private static int versionOf(File index) throws Exception {
		LocalVarCacheIndexHeaderMigration header = new LocalVarCacheIndexHeaderMigration();
		try (DataInputStream in = new DataInputStream(new FileInputStream(index))) {
			header.read(in);
		}
		return header.getVersion();
	}

	/** The stored procedure of the Database encoder: reverses the value. */
	public static void reverse(String in, String[] out) {
		// Java procedure style: the OUT parameter arrives as the first element of a one-element
		// array.
		out[0] = new StringBuilder(in).reverse().toString();
	}

	@Test
	public void localVarAnonymizerEncodesKeysByDigestAndFieldsByStoredProcedure() throws Exception {
		File dir = tmp.getRoot();
		String d = dir.getPath();
		String db = d + "/anondb";
		System.setProperty("derby.stream.error.file", d + "/derby.log"); // not into the working folder
		// Creates the database, registers REVERSE_IT bound to reverse through this class's name,
		// and closes the connection.
		try (Connection con = DriverManager.getConnection("jdbc:derby:" + db + ";create=true", "rss", "pw")) {
			con.createStatement().execute("CREATE PROCEDURE REVERSE_IT(IN S VARCHAR(100), OUT R VARCHAR(100)) PARAMETER STYLE JAVA LANGUAGE JAVA NO SQL"
					+ " EXTERNAL NAME '" + LocalVarToolsTest.class.getName() + ".reverse'");
		}
		try {
			// Derby signals a successful shutdown of a single database with an SQLException of
			// state 08006, which frees the files for the child tool.
			DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true", "rss", "pw");
		} catch (SQLException shutDown) {
			assertEquals("08006", shutDown.getSQLState());
		}
		StringBuilder ini = new StringBuilder("[Provider]\nLVM=LocalVarMemoryProvider\nLVM_Anonymized=LocalVarMemoryProvider\n"
				+ "LVF=LocalVarMemoryProvider\nLVF_Anonymized=LocalVarMemoryProvider\n"
				+ "[DatabaseAnon]\nEngine=Derby\nName=" + db + "\nUsername=rss\nPassword=pw\n");
		// Each provider gets its own backup folder named after it.
		for (String p : new String[] { "LVM", "LVM_Anonymized", "LVF", "LVF_Anonymized" }) {
			ini.append('[').append(p).append("]\nDaysInMemory=0\nBackupTime=03:00:00\nBackupDir=").append(d).append('/').append(p).append('\n');
		}
		// Appended at the end, so these keys fall in the LVF_Anonymized section, the last one
		// written.
		ini.append("AnonymizerEncoder=Database(DatabaseAnon, T, REVERSE_IT)\nAnonymizerTarget=Field(1)\n"); // LVF_Anonymized
		// Inserted just before the [LVF] header, so these keys end the LVM_Anonymized section.
		ini.insert(ini.indexOf("[LVF]"), "AnonymizerEncoder=MessageDigest(SHA-256)\nAnonymizerTarget=Index\n"); // LVM_Anonymized
		File serverIni = write(new File(dir, "server.ini"), ini.toString());
		// Field(1) later reverses only the first field of each |-separated part of this value.
		fill(serverIni, "LVM", "K1", "v1", "LVF", "K2", "ab;1|cd;2");

		// Run with no arguments, the tool finds both provider pairs from the server.ini in its
		// folder, as the two log lines show.
		assertRun(run(dir, "LocalVarAnonymizer"), 0, "finished anonymizing [LVM] to [LVM_Anonymized]", "finished anonymizing [LVF] to [LVF_Anonymized]");

		// The expected key is the Base64 of the SHA-256 of K1's UTF-8 bytes.
		String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("K1".getBytes(StandardCharsets.UTF_8)));
		assertRun(run(dir, "LocalVarMemoryScanner", "LVM_Anonymized", "m.csv", "ExportData"), 0, "entries = 1,");
		assertTrue(read(new File(dir, "m.csv")).contains("|" + sha + "|"));
		assertRun(run(dir, "LocalVarMemoryScanner", "LVF_Anonymized", "f.csv", "ExportData"), 0, "entries = 1,");
		// The key K2 is kept, and only the first field of each part is reversed: ab becomes ba and
		// cd becomes dc, while 1 and 2 stay.
		assertTrue(read(new File(dir, "f.csv")), read(new File(dir, "f.csv")).contains("|K2|") && read(new File(dir, "f.csv")).contains("\"ba;1|dc;2\""));
	}
}
