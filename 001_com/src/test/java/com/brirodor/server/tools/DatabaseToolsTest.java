/*
 * Creates a Derby database with SqlUpdate, checks it with CheckDatabase, and fills a report
 * template with Reporting. All three run as child processes that share db.ini in one temporary
 * folder. The order matters: the tables SqlUpdate creates are the ones CheckDatabase lists and the
 * report queries.
 */
package com.brirodor.server.tools;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.tools.ToolRun.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SqlUpdate, CheckDatabase and Reporting, one after the other on one embedded Derby database. */
public class DatabaseToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sqlUpdateFillsTheDatabaseThatCheckDatabaseAndReportingRead() throws Exception {
		File dir = tmp.getRoot();
		// The mask %o turns template cases.tpl into cases.txt. NoResult is printed for a query
		// that finds no row, and TableRow and TableCell wrap each rstable row and each value.
		write(new File(dir, "db.ini"), "[Database]\nEngine=Derby\nName=" + new File(dir, "db") + "\nUsername=rss\nPassword=pw\n"
				+ "[General]\nOutFileMask=%o.txt\nNoResult=-\nTableRow=<tr>${ROW}</tr>\nTableCell=<td>${VALUE}</td>\n");
		// The third statement names a table that does not exist. SqlUpdate logs the failing line,
		// still runs the fourth statement, and exits 0.
		write(new File(dir, "create.sql"), "CREATE TABLE TRX_CASE (ID INT, NAME VARCHAR(20))\nCREATE TABLE TRX_LOG (ID INT)\n"
				+ "INSERT INTO NO_SUCH_TABLE VALUES (1)\nINSERT INTO TRX_CASE VALUES (1, 'a'), (2, 'b')\n");
		assertRun(run(dir, "SqlUpdate", "-idb.ini", "create.sql"), 0, "CREATE TABLE TRX_CASE (ID INT, NAME VARCHAR(20)) = true",
				"database execute statement failed in line: 3", "INSERT INTO TRX_CASE VALUES (1, 'a'), (2, 'b') = true");

		ToolRun check = run(dir, "CheckDatabase", "db.ini", "Database");
		// The schema is the user name in upper case, rss becoming RSS.
		assertRun(check, 0, "Engine:   Derby", "Schema:   RSS", "tables starting with 'TRX_' found in schema: ");
		assertTrue(check.err, check.err.matches("(?s).*found in schema: \\n\\S+ \\S+ INFO  >   TRX_CASE\\n\\S+ \\S+ INFO  >   TRX_LOG\\n.*"));
		assertTrue(check.err, check.err.matches("(?s).*columns of 'TRX_CASE': \\n\\S+ \\S+ INFO  >   ID\\n\\S+ \\S+ INFO  >   NAME\\n.*"));

		// rsupdate runs before the queries after it, so the count is 3 and rstable returns ids 2
		// and 3. The query for ID 9 finds nothing and prints the NoResult dash.
		write(new File(dir, "cases.tpl"), "Report ${TEMPLATE}\n<rsupdate>INSERT INTO TRX_CASE VALUES (3, 'c')</rsupdate>"
				+ "count=<rsquery>SELECT COUNT(*) FROM TRX_CASE</rsquery>\nnone=<rsquery>SELECT NAME FROM TRX_CASE WHERE ID = 9</rsquery>\n"
				+ "<table>\n<rstable>SELECT ID, NAME FROM TRX_CASE WHERE ID > 1 ORDER BY ID</rstable></table>\n");
		ToolRun report = run(dir, "Reporting", "-idb.ini", "cases.tpl");
		assertEquals(report.toString(), 0, report.code);
		assertEquals("Report cases.tpl\ncount=3\nnone=-\n<table>\n<tr>\n<td>2</td>\n<td>b</td>\n</tr>\n<tr>\n<td>3</td>\n<td>c</td>\n</tr>\n</table>\n\n",
				read(new File(dir, "cases.txt")));
		// the periods before a reference date on New Year's Day lie in the year before
		write(new File(dir, "dates.tpl"), "${LAST_DAY_START} ${LAST_WEEK_START} ${LAST_MONTH_START}");
		// -d sets the reference date that the period variables count back from.
		assertEquals(0, run(dir, "Reporting", "-idb.ini", "-d2026-01-01", "dates.tpl").code);
		assertEquals("2025-12-31 2025-12-21 2025-12-01\n", read(new File(dir, "dates.txt")));
	}
}
