package com.brirodor.server.gui.web;

import static org.junit.Assert.*;

import com.brirodor.server.rsc.RscTestSupport;
import com.brirodor.server.rsc.RscTestSupport.Client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private int mWebPort;

    @After public void tearDown() throws Exception {
        CookieHandler.setDefault(null);
        RscTestSupport.stop();
    }

    /** status code, a blank line, the Location header (if any), a blank line, the body */
    String http(String method, String path, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + mWebPort + path).openConnection();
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
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bos);
        return code + "\n" + con.getHeaderField("Location") + "\n" + bos.toString("UTF-8");
    }

    @Test public void loginPagesAndLogout() throws Exception {
        CookieHandler.setDefault(new CookieManager());
        int port = RscTestSupport.freePort();
        mWebPort = RscTestSupport.freePort();
        RscTestSupport.start(tmp.getRoot(), RscTestSupport.ini(tmp.getRoot(), port, mWebPort, "[Services]\nXml=XmlService(" + RscTestSupport.freePort() + ", P)\n[ConsumerServer]\nBindAddress=127.0.0.1\n"));
        try (Client admin = new Client(port)) {
            admin.login("$Admin", RscTestSupport.ADMIN_PASSWORD);
            RscTestSupport.addRoleAndUser(admin, "Admins", RscTestSupport.ALL_RIGHTS, "alice", "Secret#123");
        }
        System.out.println(http("GET", "/StartupInfo.page", null));
        System.out.println(http("GET", "/Login.page", null));
        System.out.println(http("POST", "/j_security_check", "j_username=alice&j_password=Secret%23123"));
        System.out.println(http("GET", "/Refresh.page", null));
        System.out.println(http("GET", "/scripts/menu.js", null));
        System.out.println(http("GET", "/PerfMon.json", null));
        System.out.println(http("GET", "/PerfMark.json", null));
        System.out.println(http("POST", "/Services.page", "Name=Xml&Command=STOP").replaceAll("(?s)<head>.*</head>", ""));
        System.out.println(http("GET", "/", null));
        System.out.println(http("GET", "/styles/rss.css", null).substring(0, 50));
        for (String p : new String[] {"StartupInfo", "SystemInfo", "ThreadOverview", "Logging", "ServiceMonitor", "Configuration", "CucsOverview", "CucRevisions", "Cucs", "Services"}) {
            String r = http("GET", "/" + p + ".page", null);
            System.out.println(p + ": " + r.substring(0, Math.min(r.length(), 40)).replace('\n', ' ') + " ... " + r.length());
        }
        System.out.println(http("GET", "/Logout.page", null));
        System.out.println(http("GET", "/StartupInfo.page", null));
    }
}
