/*
 * Class setup creates an in-memory Derby database with tables REQ and TRX_TABLE. It starts project
 * D, which concatenates A and B into AB, and project K, which concatenates a and b into ab and
 * writes it with a ListWriter. It then starts three providers and six services from the [Services]
 * section, each polling every second. The database, providers, services and temporary folder are
 * shared by all tests, which observe the services' work by polling files, tables or providers with
 * waitFor.
 */
package com.brirodor.server.service;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.service.TransTestSupport.*;
import static org.junit.Assert.*;

import com.elsatra.profile.Profile;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.conditionlist.ConditionListProvider;
import com.brirodor.server.provider.enrichmentlist.EnrichmentListProvider;
import com.brirodor.server.provider.reminder.ReminderProvider;

import java.io.*;
import java.sql.*;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Database polling on Derby, list loaders, fraud match, old-file deletion and reminders, all from [Services]. */
public class DataServicesTest {

	/**
	 * A class rule, because the services are started once and work in this folder for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File dir;
	private static Connection db;

	@BeforeClass
	public static void start() throws Exception {
		dir = tmp.getRoot();
		// create=true makes the in-memory database, and Database1 in the profile names the same
		// memory:transdb, so the services see these tables.
		db = DriverManager.getConnection("jdbc:derby:memory:transdb;create=true");
		try (Statement s = db.createStatement()) {
			s.execute("CREATE TABLE REQ (ID VARCHAR(10), A VARCHAR(10), B VARCHAR(10), AB VARCHAR(20))");
			// AB stays null in both rows, so the Db service's select picks both.
			s.execute("INSERT INTO REQ (ID, A, B) VALUES ('1', 'x', 'y'), ('2', 'u', 'v')");
			s.execute("CREATE TABLE TRX_TABLE (ID_KEY VARCHAR(20), ID_DATE VARCHAR(20), ID_COUNT VARCHAR(20), CARD VARCHAR(20), TXDATE VARCHAR(20), AMT VARCHAR(20))");
			s.execute("INSERT INTO TRX_TABLE VALUES ('4111', '2024-01-01 10:00:00', '1', '4111', '2024-01-01', '200')");
		}
		startProjects(dir, "[Project1]\nEnable=true\nProject=D\nPlugins=Concat(A, B, AB)\n"
				+ "[Project2]\nEnable=true\nProject=K\nPlugins=Concat(a, b, ab), Out\n[Out]\nPluginClass=ListWriter\nBaseDir=" + path(new File(dir, "out"))
				+ "\nVariables=ab\nEntries=1\nNoClientId=true\n");
		// The Db service selects rows with AB null, runs project D and writes AB back using ${AB}
		// and ${ID} taken from the transaction. An updated row no longer matches the select. The
		// Fraud service matches CSV fields against the table by card, day and amount and flags
		// matches in FRAUD.
		Profile profile = new Profile(write(new File(dir, "server.ini"), "[Database1]\nEngine=Derby\nName=memory:transdb\n"
				+ "[Provider]\nCL=ConditionListProvider\nEL=EnrichmentListProvider\nRM=ReminderProvider\n"
				+ "[CL]\nBaseDir=" + path(new File(dir, "cl")) + "\n[Fields]\nCARD=CARD\n[EL]\nRefVar=CARD\nBaseDir=" + path(new File(dir, "el")) + "\n"
				+ "[Services]\nDb=DatabaseService(D)\nCond=ConditionListService(CL)\nEnrich=EnrichmentListService(EL)\nFraud=FraudMatchService\n"
				+ "Old=OldFileDeleterService('" + path(new File(dir, "old")) + "', 1, 0)\nRemind=ReminderService(K)\n"
				+ "[Db]\nDatabase=Database1\nSqlSelect=SELECT ID, A, B FROM REQ WHERE AB IS NULL\nSqlUpdate=UPDATE REQ SET AB = ${AB} WHERE ID = ${ID}\nPollTime=1\n"
				+ "[Cond]\nBaseDir=" + path(new File(dir, "cond")) + "\nPollTime=1\n[Enrich]\nBaseDir=" + path(new File(dir, "enrich")) + "\nPollTime=1\n"
				+ "[Fraud]\nBaseDir=" + path(new File(dir, "fraud")) + "\nPollTime=1\nDatabase=Database1\nOneTable=true\nVarsCSV=CARD,TXDATE,AMT\nVarsDB=CARD,TXDATE,AMT\n"
				+ "Key=CARD\nDay=TXDATE\nAmount=AMT,-10,20\nFraudFlag=FRAUD,1\n"
				+ "[Old]\nPollTime=1\n[Remind]\nProvider=RM\nPollTime=1\n").getPath());
		// The database factory and providers are set up before the services that name Database1
		// and the providers CL, EL and RM.
		DatabaseFactory.initialize(profile);
		ProviderPool.startup(profile);
		startServices(dir, read(new File(dir, "server.ini")));
	}

	/**
	 * Stops the services before the providers they use, then closes the test's own connection.
	 */
	@AfterClass
	public static void stop() throws Exception {
		stopAll();
		ProviderPool.shutdown();
		db.close();
	}

	/**
	 * The data file is written before its empty .sem file, and the method waits up to 10 s until
	 * the service has taken the data file away.
	 */
	private static void drop(String service, String name, String data) throws Exception {
		write(new File(dir, service + "/incoming/" + name), data);
		write(new File(dir, service + "/incoming/" + name + ".sem"), "");
		assertTrue(waitFor(() -> !new File(dir, service + "/incoming/" + name).exists(), 10000));
	}

	/**
	 * Joins the first column of each row with ';', for example "xy;uv;".
	 */
	private static String query(String sql) throws Exception {
		try (Statement s = db.createStatement(); ResultSet r = s.executeQuery(sql)) {
			StringBuilder b = new StringBuilder();
			while (r.next()) b.append(r.getString(1)).append(';');
			return b.toString();
		}
	}

	@Test
	public void databaseServiceMarksRows() throws Exception {
		// Both rows have been processed when AB reads "xy;uv;" in ID order.
		assertTrue(waitFor(() -> query("SELECT AB FROM REQ ORDER BY ID").equals("xy;uv;"), 10000));
	}

	@Test
	public void conditionListService() throws Exception {
		// The list has one CARD value, so only a transaction with that card matches.
		drop("cond", "list.csv", "CARD\n4111\n");
		Transaction trx = new Transaction();
		trx.set("CARD", "4111");
		assertTrue(ProviderPool.get("CL", ConditionListProvider.class).match(trx));
		trx.set("CARD", "5500");
		assertFalse(ProviderPool.get("CL", ConditionListProvider.class).match(trx));
	}

	@Test
	public void enrichmentListService() throws Exception {
		drop("enrich", "list.csv", "CARD,NAME\n4111,Bob\n5500,Ann\n");
		EnrichmentListProvider list = ProviderPool.get("EL", EnrichmentListProvider.class);
		// The provider may be filled only after the file is gone, hence the wait for both entries.
		assertTrue(waitFor(() -> list.size() == 2, 5000));
		assertNotNull(list.getEnrichment("5500"));
	}

	@Test
	public void fraudMatchService() throws Exception {
		// The first line (4111, same day, 210) matches the table row with amount 200, so FRAUD
		// becomes 1. 4999 has no table row and goes to outgoing. The unparsable date sends its
		// line to bad.
		drop("fraud", "fraud.csv", "CARD,TXDATE,AMT\n4111,2024-01-01,210\n4999,2024-01-01,50\n4111,notadate,1\n");
		assertTrue(waitFor(() -> query("SELECT FRAUD FROM TRX_TABLE").equals("1;"), 5000));
		assertTrue(read(new File(dir, "fraud/outgoing/fraud.csv")).contains("4999"));
		assertTrue(read(new File(dir, "fraud/bad/fraud.csv")).contains("notadate"));
	}

	@Test
	public void oldFileDeleterService() throws Exception {
		File old = write(new File(dir, "old/old.txt"), "x"), young = write(new File(dir, "old/young.txt"), "y");
		// Two hours old; the young file, left as written, must survive the same scan.
		old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L);
		assertTrue(waitFor(() -> !old.exists(), 5000));
		assertTrue(young.exists());
	}

	@Test
	public void reminderService() throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("a", "re");
		values.put("b", "mind");
		ReminderProvider reminders = ProviderPool.get("RM", ReminderProvider.class);
		// Due in 500 ms. When due, project K joins "re" and "mind" into ab and writes it to a csv
		// file in out, after which the provider holds no reminders.
		reminders.add(new java.util.Date(System.currentTimeMillis() + 500), values);
		File out = new File(dir, "out");
		// out.list() is null until the folder exists; the test waits for a csv file in it that
		// contains "remind".
		assertTrue(waitFor(() -> out.list() != null && String.join(",", out.list()).contains(".csv") && read(out.listFiles((d, n) -> n.endsWith(".csv"))[0]).contains("remind"), 10000));
		assertEquals(0, reminders.size());
	}
}
