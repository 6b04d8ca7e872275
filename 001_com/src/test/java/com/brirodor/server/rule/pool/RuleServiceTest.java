/*
 * Starts the HTTP server pool, RuleService and a project pool whose project R runs one plugin,
 * Decide, of class Rule on rule set Limit. Rule sets are posted as XML to /rule, and each answer
 * is checked for status and message type. The test then checks the archive zips and
 * rule_history.xml written in the rule folder. After a restart, decide runs transactions through
 * project R to see which rule answers for each tenant. The static builders are shared with
 * RuleConditionsTest.
 */
package com.brirodor.server.rule.pool;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.cuc.CucTestSupport.*;
import static org.junit.Assert.*;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.http.RssHttpServerPool;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.project.ServerProject;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.rule.xml.response.ResponseRuleManagementTag;
import com.brirodor.shared.configuration.Configuration;
import com.elsatra.profile.Profile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.bind.JAXBContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: rule upload by HTTP POST to /rule (answer, archive zip, rule_history.xml, rule.xml read back
 * at restart), and the Rule plugin applying the first matching rule of a rule set, with a tenant
 * chain.
 */
public class RuleServiceTest {

    /**
     * Holds the profile, project.ini and the rule folder for one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set from freePort by each test before start.
     */
    private int port;

    /**
     * Shuts down the project pool, RuleService and the HTTP pool in the reverse order of start;
     * the first test also calls it directly to restart.
     */
    @After
    public void stop() {
        ServerProjectPool.shutdown();
        RuleService.shutdown();
        RssHttpServerPool.shutdown();
    }

    /**
     * The Rule section names the HTTP server RuleHttp, the rule folder and a 10000 limit that the
     * chunked test exceeds. The HTTP pool starts before RuleService and the projects start last.
     */
    private void start() throws Exception {
        File dir = tmp.getRoot();
        Profile profile = profile(dir, "[Rule]\nHttpServer = RuleHttp\nRuleDir = " + dir + "/rule\nMaxContentLength = 10000\n"
            + "[RuleHttp]\nPort = " + port + "\nBindAddress = 127.0.0.1\n"
            + "[GeneralSettings]\nProjectConfig = " + dir + "/project.ini\n");
        write(new File(dir, "project.ini"), "[Project1]\nProject = R\nEnable = true\nPlugins = Decide\n"
            + "[Decide]\nPluginClass = Rule\nRuleSet = Limit\nRuleInfoVariable = ruleInfo\n");
        RssHttpServerPool.startup();
        RuleService.startup(profile);
        ServerProjectPool.startup(Configuration.valueOf(profile, "GeneralSettings"));
    }

    static String var(int id, String techName, int typeId, String typeName) {
        return "<Variable id=\"" + id + "\" techName=\"" + techName + "\" name=\"" + techName + "\" typeId=\""
            + typeId + "\" typeName=\"" + typeName + "\"/>";
    }

    /**
     * The single action sets the TEXT variable decision (id 2) to the given text. An empty
     * condition string gives a rule that matches any transaction, as the OK and AGAIN rules show.
     */
    static String rule(int id, int position, String condition, String decision) {
        return "<Rule id=\"" + id + "\" name=\"r" + id + "\" number=\"" + id + "\" position=\"" + position
            + "\" version=\"1\" isActive=\"true\"><Conditions>" + condition + "</Conditions><Actions><Action id=\"1\">"
            + var(2, "decision", 100, "TEXT") + "<TextValue>" + decision + "</TextValue></Action></Actions></Rule>";
    }

    /**
     * amount greater than limit under operator id 205; the caller passes the operator name so that
     * GT_TEXT can make the request fail.
     */
    static String gt(String operatorName, int limit) {
        return "<Condition id=\"1\" isPresent=\"true\">" + var(1, "amount", 200, "NUMBER")
            + "<Operator id=\"205\" name=\"" + operatorName + "\"/><NumberValue low=\"" + limit + "\" high=\"" + limit + "\"/></Condition>";
    }

    static String request(int archiveId, String... ruleSets) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RuleManagement archiveId=\"" + archiveId
            + "\" createDate=\"2024-01-01T10:00:00\" formatVersion=\"1\"><RuleSets>" + String.join("", ruleSets)
            + "</RuleSets></RuleManagement>";
    }

    /**
     * The rule set id is tenantId + 1, which is why tenant 0's set appears as ruleSetId="1" in
     * ruleInfo.
     */
    static String ruleSet(long tenantId, int version, String... rules) {
        return "<RuleSet id=\"" + (tenantId + 1) + "\" techName=\"Limit\" tenantId=\"" + tenantId + "\" version=\""
            + version + "\"><Rules>" + String.join("", rules) + "</Rules></RuleSet>";
    }

    private String post(String xml) throws Exception {
        return post(xml, false);
    }

    /**
     * With chunked set, no Content-Length is sent, so the size limit can only be found while
     * reading. Answers with status 400 or above are read from the error stream, so failure answers
     * are returned too; both kinds must be text/xml.
     */
    private String post(String xml, boolean chunked) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rule").openConnection();
        c.setDoOutput(true);
        if (chunked) c.setChunkedStreamingMode(1024);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/xml"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    /**
     * Borrows project R from the pool and gives it back in finally, even if handleTrx throws. The
     * result is the decision, plus ruleInfo after a space when that is set; with no decision it
     * reads "null".
     */
    static String decide(Tenant tenant, Object amount) throws Exception {
        Transaction trx = new Transaction();
        trx.setTenant(tenant);
        trx.set("amount", amount);
        ServerProject p = ServerProjectPool.getInstance().getReusable("R");
        try {
            p.handleTrx(trx);
        } finally {
            ServerProjectPool.getInstance().reuse(p);
        }
        return trx.getValueAsString("decision") + (trx.getValue("ruleInfo") == null ? "" : " " + trx.getValue("ruleInfo"));
    }

    /**
     * Gives "" on any IOException, so waitFor keeps polling until the file exists.
     */
    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void uploadedRuleSetsDecideAndSurviveRestart() throws Exception {
        port = freePort();
        start();
        // Tenant 0 gets three rules: REVIEW at position 1 when amount exceeds 100, OK at position
        // 2 with no condition, and an inactive rule at position 0. Tenant 5 gets TENANT5 when
        // amount exceeds 10.
        String answer = post(request(11, ruleSet(0, 1, rule(2, 2, "", "OK"), rule(1, 1, gt("GT_NUMBER", 100), "REVIEW"),
            rule(3, 0, "", "INACTIVE").replace("isActive=\"true\"", "isActive=\"false\"")),
            ruleSet(5, 1, rule(1, 1, gt("GT_NUMBER", 10), "TENANT5"))));
        assertTrue(answer, answer.contains("status=\"SUCCESS\"") && answer.contains("type=\"INFO\""));
        // Sending tenant 5's rule set again with the same version 1 still succeeds but with a
        // warning. TENANT5 still decides after restart, so this upload did not replace the stored
        // set.
        answer = post(request(12, ruleSet(5, 1, rule(1, 1, "", "AGAIN"))));
        assertTrue(answer, answer.contains("status=\"SUCCESS\"") && answer.contains("type=\"WARNING\""));
        // The operator name does not fit id 205, so the whole request fails; after restart only
        // the two sets of the first request are in the pool.
        answer = post(request(13, ruleSet(0, 2, rule(1, 1, gt("GT_TEXT", 100), "X"))));
        assertTrue(answer, answer.contains("status=\"FAILURE\"") && answer.contains("type=\"ERROR\""));

        File ruleDir = new File(tmp.getRoot(), "rule");
        File historyFile = new File(ruleDir, "rule_history.xml");
        // the answer is sent before the archive is closed and the history written
        assertTrue("history of the last request", waitFor(() -> read(historyFile).contains("archiveId=\"13\""), 10000));
        assertTrue(read(historyFile).contains("senderIp=\"127.0.0.1\""));
        // One zip per request, the failed one included. substring(5, length - 4) strips "rule_"
        // and ".zip" from the last name in sorted order, and that index names the request and
        // response entries.
        String[] zips = ruleDir.list((d, n) -> n.startsWith("rule_") && n.endsWith(".zip"));
        java.util.Arrays.sort(zips);
        assertEquals(3, zips.length);
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(ruleDir, zips[2]))) {
            String index = zips[2].substring(5, zips[2].length() - 4);
            assertNotNull(zip.getEntry("request_" + index + ".xml"));
            assertNotNull(zip.getEntry("response_" + index + ".xml"));
        }

        // At restart, the pool is filled from what was saved to the rule folder.
        stop();
        start();
        assertEquals(2, RulePool.getInstance().size());
        // Chain t7 → t5 → host, with tenant ids 7, 5 and 0.
        Tenant host = new Tenant(null, 0, "host"), t5 = new Tenant(null, 5, "t5"), t7 = new Tenant(null, 7, "t7");
        t5.setParent(host);
        t7.setParent(t5);
        // Without a tenant, tenant 0's set applies: "500" exceeds 100, so REVIEW at position 1
        // wins over OK at position 2. ruleInfo names the rule, its set and the tenant.
        assertEquals("REVIEW <Rule id=\"1\" version=\"1\" ruleSetId=\"1\" ruleSetVersion=\"1\" tenantId=\"0\"/>",
            decide(null, "500"));
        // 50 does not exceed 100, so the next rule, OK, answers; the inactive rule at position 0
        // is skipped.
        assertEquals("OK", decide(host, 50).substring(0, 2));
        // t7 has no set of its own, so the lookup goes to parent t5, where 50 > 10 gives TENANT5.
        assertEquals("TENANT5", decide(t7, 50).split(" ")[0]);
        // 5 does not exceed 10, yet host's unconditional OK is not used: only the nearest set in
        // the chain is applied, and no decision is set.
        assertEquals("null", decide(t7, 5));
    }

    @Test
    public void chunkedUploadOverTheLimitIsRefusedWithoutArchiveId() throws Exception {
        port = freePort();
        start();
        // Forty rules push the body past MaxContentLength 10000, as asserted below.
        String[] rules = new String[40];
        for (int i = 0; i < rules.length; i++) rules[i] = rule(i + 1, i + 1, "", "OK");
        String xml = request(21, ruleSet(0, 1, rules));
        assertTrue(xml.length() > 10000);
        String answer = post(xml, true);
        // The oversized request is refused as too large, nothing reaches the pool, and the answer
        // carries no archiveId.
        assertTrue(answer, answer.contains("status=\"FAILURE\"") && answer.contains("too large"));
        assertEquals(0, RulePool.getInstance().size());
        ResponseRuleManagementTag tag = (ResponseRuleManagementTag) JAXBContext.newInstance(ResponseRuleManagementTag.class)
            .createUnmarshaller().unmarshal(new StringReader(answer));
        assertNull(tag.getArchiveId());
    }
}
