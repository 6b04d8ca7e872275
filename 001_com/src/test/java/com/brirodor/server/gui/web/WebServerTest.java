/*
 * Starts the full server through RscTestSupport with an Xml service and the web GUI on free ports.
 * It then talks to Jetty over HttpURLConnection as a browser would, with a JVM-wide CookieManager
 * keeping the session between requests. Before any request, start creates three users with
 * different rights through the admin client. The first test also uploads two revisions of a Score
 * unit so that the revision pages have data. Each request is reduced to one string holding the
 * status, a relative redirect target and the body, so the assertions are plain string checks.
 */
package com.brirodor.server.gui.web;

import static org.junit.Assert.*;

import com.brirodor.server.TestSupport;
import com.brirodor.server.rsc.RscTestSupport;
import com.brirodor.server.rsc.RscTestSupport.Client;
import com.brirodor.server.service.core.ServicePool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The web GUI on Jetty, started as Main starts it, used as a browser does. */
public class WebServerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both ports are chosen per test in start(); http builds every URL from mWebPort.
     */
    private int mWebPort;
    private int mRscPort;

    /**
     * Clearing the default cookie handler and stopping the server keeps a session from leaking
     * into the next test.
     */
    @After public void tearDown() throws Exception {
        CookieHandler.setDefault(null);
        RscTestSupport.stop();
    }

    /** "status location body" of a request (cookies kept by the default cookie handler). */
    private String http(String method, String path, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + mWebPort + path).openConnection();
        // Redirects are not followed, so a 303 and its Location show up in the result instead of
        // the target page.
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod(method);
        if (form != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = con.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so those bodies
        // come from getErrorStream, which may be null.
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bos);
        String location = con.getHeaderField("Location");
        // The host and port prefix is cut from Location so assertions compare paths. Without a
        // redirect the middle part is empty, giving "200  " followed by the body.
        return code + " " + (location == null ? "" : location.replace("http://127.0.0.1:" + mWebPort, "")) + " " + bos.toString("UTF-8");
    }

    private void start() throws Exception {
        // The cookie manager must be the default before the first request, so that the session
        // cookie from the login is sent afterwards.
        CookieHandler.setDefault(new CookieManager());
        mRscPort = TestSupport.freePort();
        mWebPort = TestSupport.freePort();
        // A third free port goes to the Xml service, and the consumer server is bound to
        // 127.0.0.1.
        RscTestSupport.start(tmp.getRoot(), RscTestSupport.ini(tmp.getRoot(), mRscPort, mWebPort,
            "[Services]\nXml=XmlService(" + TestSupport.freePort() + ", P)\n[ConsumerServer]\nBindAddress=127.0.0.1\n"));
        try (Client admin = new Client(mRscPort)) {
            admin.login("$Admin", RscTestSupport.ADMIN_PASSWORD);
            // Three roles: one with all rights, one with only WebServer View, and one with only
            // PrjMan View and no web right.
            RscTestSupport.addRoleAndUser(admin, "Admins", RscTestSupport.ALL_RIGHTS, "alice", "Secret#123");
            RscTestSupport.addRoleAndUser(admin, "Viewers", "<WebServer>View</WebServer>", "victor", "Victor#123");
            RscTestSupport.addRoleAndUser(admin, "Clients", "<PrjMan>View</PrjMan>", "carl", "Carl#1234");
        }
    }

    /** Job: login through the form, every page of the menu, the JSON sources, services stopped and started, logout. */
    @Test public void loginPagesAndLogout() throws Exception {
        start();
        try (Client c = new Client(mRscPort)) {
            c.login("alice", "Secret#123");
            Map<String, byte[]> files = new LinkedHashMap<>();
            files.put("Score.mds", "source".getBytes(StandardCharsets.UTF_8));
            files.put("Score.mdr", com.brirodor.server.cuc.CucTestSupport.mdr("Score", 30).getBytes(StandardCharsets.UTF_8));
            Map<String, byte[]> att = new LinkedHashMap<>();
            att.put("revision.zip", RscTestSupport.zip(files));
            // Command Id 17 with a revision.zip attachment uploads a revision. Sent twice with a
            // changed .mds, it is expected to give Score revisions 1 and 2.
            c.send("<Command><Id>17</Id><Item><Comment>one</Comment></Item></Command>", att);
            files.put("Score.mds", "changed source".getBytes(StandardCharsets.UTF_8));
            att.put("revision.zip", RscTestSupport.zip(files));
            c.send("<Command><Id>17</Id><Item><Comment>two</Comment></Item></Command>", att);
        }
        // Without a session, a page request is answered with a redirect to Refresh.page.
        assertEquals("303 /Refresh.page ", http("GET", "/StartupInfo.page", null));
        assertTrue(http("GET", "/", null).contains("src='/scripts/menu.js'"));
        assertTrue(http("GET", "/scripts/menu.js", null).contains("link  : \"/Login.page\""));
        assertTrue(http("GET", "/Login.page", null).contains("action='/j_security_check'"));
        assertTrue(http("POST", "/j_security_check", "j_username=alice&j_password=wrong").contains("Login failed"));
        // The # in the password is form-encoded as %23. A good login redirects to Refresh.page
        // like the logged-out case, but now a session exists.
        assertEquals("303 /Refresh.page ", http("POST", "/j_security_check", "j_username=alice&j_password=Secret%23123"));
        assertTrue(http("GET", "/Refresh.page", null).contains("window.top.location.href = '/'"));

        String menu = http("GET", "/scripts/menu.js", null);
        // Each page must be linked from menu.js and come back with status 200, a heading and the
        // jqWidgets script.
        for (String page : new String[] {"StartupInfo", "SystemInfo", "ThreadOverview", "Logging", "ServiceMonitor", "Configuration", "CucsOverview", "Services"}) {
            assertTrue(page, menu.contains("\"/" + page + ".page\""));
            String html = http("GET", "/" + page + ".page", null);
            assertTrue(page + ": " + html, html.startsWith("200 ") && html.contains("<h1>") && html.contains("/jqwidgets/jqxcore.js"));
        }
        assertTrue(http("GET", "/styles/rss.css", null).startsWith("200 "));
        assertTrue(http("POST", "/CucsOverview.page", null).contains("<td>Score</td>"));
        String revisions = http("POST", "/CucRevisions.page", "Name=Score");
        // Revision 2 must be listed, which shows that both uploads arrived.
        assertTrue(revisions.contains("'Name': 'Score', 'Revision': '2'") && revisions.contains("action='/Cucs.page'"));
        String details = http("POST", "/Cucs.page", "Cuc=Score&Rev=1");
        assertTrue(details, details.contains("<td>Comment</td>") && details.contains("<td>one</td>") && details.contains("<td>Score.mdr</td>"));
        // The diff page compares revisions 1 and 2 of Score side by side.
        String diff = http("POST", "/Cucs.page", "Diff=Diff&Cuc1=Score&Rev1=1&Cuc2=Score&Rev2=2");
        assertTrue(diff, diff.contains("Score / 1") && diff.contains("Score / 2") && diff.contains("class='diff'"));

        ObjectMapper json = new ObjectMapper();
        // substring(5) drops the "200  " prefix that http adds (status, space, empty Location,
        // space) before the JSON is parsed.
        assertTrue(json.readTree(http("GET", "/PerfMon.json", null).substring(5)).has("gaugeSettings"));
        assertTrue(json.readTree(http("GET", "/PerfMark.json", null).substring(5)).has("valueAxis"));

        // Service 0 is expected to be Xml. Stopping it flips the form button to Start, and
        // starting it flips it back to Stop.
        assertTrue(ServicePool.getServices()[0].isStarted());
        assertTrue(http("POST", "/Services.page", "Name=Xml&Command=STOP").contains("value='Start'"));
        assertFalse(ServicePool.getServices()[0].isStarted());
        assertTrue(http("POST", "/Services.page", "Name=Xml&Command=START").contains("value='Stop'"));

        assertTrue(http("POST", "/Logging.page", "Name=com.brirodor.test.web&Level=DEBUG").contains("set to DEBUG"));
        // The page must change the log4j level of the named logger itself.
        assertEquals(Level.DEBUG, Logger.getLogger("com.brirodor.test.web").getLevel());

        // After logout the session is gone, so a page that worked before redirects to Refresh.page
        // again.
        assertEquals("303 /Refresh.page ", http("GET", "/Logout.page", null));
        assertEquals("303 /Refresh.page ", http("GET", "/StartupInfo.page", null));
    }

    /** The rights: no web access without WebServer/View; a viewer sees no logging, performance or services. */
    @Test public void rights() throws Exception {
        start();
        // The user without a WebServer right fails the login even with the correct password.
        assertTrue(http("POST", "/j_security_check", "j_username=carl&j_password=Carl%231234").contains("Login failed"));
        assertEquals("303 /Refresh.page ", http("POST", "/j_security_check", "j_username=victor&j_password=Victor%23123"));
        String menu = http("GET", "/scripts/menu.js", null);
        // The view-only menu keeps StartupInfo but has no links to Logging, Services or
        // ServiceMonitor.
        assertTrue(menu.contains("/StartupInfo.page") && !menu.contains("/Logging.page") && !menu.contains("/Services.page") && !menu.contains("/ServiceMonitor.page"));
        assertTrue(http("GET", "/SystemInfo.page", null).startsWith("200 "));
        // A page outside the user's rights redirects like an unauthenticated request, while the
        // JSON source answers 403.
        assertEquals("303 /Refresh.page ", http("GET", "/Logging.page", null));
        assertTrue(http("GET", "/PerfMon.json", null).startsWith("403 "));
    }
}
