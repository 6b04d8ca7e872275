package com.brirodor.server.project;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.service.TransTestSupport.*;
import static org.junit.Assert.*;

import com.elsatra.profile.Profile;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolClient;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** ServerProjectPool loads project.ini, hands out reusable projects and reloads them with update(). */
public class ServerProjectPoolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final CucPoolClient client = new CucPoolClient() {};

	@Before
	public void start() throws Exception {
		CucPool.startup(new Profile(), client);
		startProjects(tmp.getRoot(), "[Project1]\nEnable=true\nProject=P\nPlugins=Set(answer, 'one')\n[Project2]\nEnable=false\nProject=Off\n"
				+ "[Project3]\nEnable=true\nProject=Bad\nPlugins=NoSuchThing(\n[ProjectLib]\nPluginClass=Set\n");
	}

	@After
	public void stop() {
		stopAll();
		CucPool.shutdown(client);
	}

	private static String answer(ServerProjectPool pool, String project) throws Exception {
		ServerProject p = pool.getReusable(project);
		try {
			Transaction t = new Transaction();
			t.set("in", "x");
			p.handleTrx(t);
			return t.getValueAsString("answer");
		} finally {
			pool.reuse(p);
		}
	}

	@Test
	public void loadsReloadsAndHandsOutProjects() throws Exception {
		ServerProjectPool pool = ServerProjectPool.getInstance();
		// the bad project is skipped at startup, the disabled one and the plugin section are no projects
		assertEquals("[P]", pool.getProjectNames().toString());
		assertEquals(1, pool.getRevision());
		assertEquals("one", answer(pool, "P"));
		// the model stays on the stack: the project handed out was a copy of it, now reused
		assertEquals(2, pool.getStackSize("P", 1));
		try {
			pool.getReusable("Off");
			fail();
		} catch (ServerProjectNotFoundException e) {
			assertTrue(e.getMessage().contains("Off"));
		}
		// a strict reload fails as long as a project cannot be built, keeping the loaded revision
		try {
			pool.update();
			fail();
		} catch (ConfigurationException e) {
			assertEquals(1, pool.getRevision());
		}
		File ini = new File(tmp.getRoot(), "project.ini");
		write(ini, "[Project1]\nEnable=true\nProject=P\nPlugins=Set(answer, 'two')\n[Project2]\nEnable=true\nProject=Q\nPlugins=Set(answer, 'q')\n");
		pool.update();
		assertEquals(2, pool.getRevision());
		assertEquals("two", answer(pool, "P"));
		assertEquals("q", answer(pool, "Q"));
		// unchanged projects keep their model through a reload
		ServerProject q = pool.getReusable("Q");
		pool.reuse(q);
		write(ini, read(ini).replace("'two'", "'three'"));
		pool.update();
		ServerProject q3 = pool.getReusable("Q");
		assertSame(q.getModel(), q3.getModel());
		pool.reuse(q3);
		assertEquals("three", answer(pool, "P"));
	}

	@Test
	public void projectInUseCannotBeRemoved() throws Exception {
		startServices(tmp.getRoot(), "[Services]\nXml=XmlFileService(P)\n[Xml]\nBaseDir=" + path(new File(tmp.getRoot(), "xml")) + "\nPollTime=60\n");
		write(new File(tmp.getRoot(), "project.ini"), "[Project1]\nEnable=true\nProject=Q\nPlugins=Set(answer, 'q')\n");
		try {
			ServerProjectPool.getInstance().update();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'P' is used by [Xml]"));
		}
		assertEquals("one", answer(ServerProjectPool.getInstance(), "P"));
	}
}
