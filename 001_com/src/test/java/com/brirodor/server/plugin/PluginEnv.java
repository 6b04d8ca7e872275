/*
 * Test harness that writes project.ini and server.ini into a folder, starts the server's pools and
 * services from them, runs transactions through named projects, and shuts everything down again.
 * It is also the CucPool and RulePool client, so it is passed to their startup and shutdown.
 * Callers pair start with stop, usually in a finally block or class-level teardown, because the
 * pools are started through static methods.
 */
package com.brirodor.server.plugin;

import static com.brirodor.server.TestSupport.write;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.file.MdrFileService;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolClient;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.http.RssHttpServerPool;
import com.brirodor.server.jms.JmsConnectionPool;
import com.brirodor.server.jms.JmsFactoryPool;
import com.brirodor.server.mail.MailServer;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.project.ServerProject;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.rule.pool.RulePool;
import com.brirodor.server.rule.pool.RulePoolClient;
import com.brirodor.server.service.core.ServicePool;
import com.brirodor.shared.configuration.Configuration;
import com.elsatra.profile.Profile;

import java.io.File;

/**
 * Starts the components in Main's order from a server.ini and a project.ini written into a folder:
 * [GeneralSettings] gets ProjectConfig and MdrDir (%D/mdr, read once at start); "%D" in both texts
 * stands for the folder.
 */
public final class PluginEnv implements CucPoolClient, RulePoolClient {

    /** A unit for projects that need one (Cuc=Unit in mdr/Unit.mdr): AGE in, default 30; SCORE out. */
    public static final String UNIT_MDR = "MDR 1\nname = Unit\nrelease = 1.0\n"
        + "in  AGE   | Age   | U16    | range 0..120 | default 30\nout SCORE | Score | DOUBLE | sum AGE\n";

    /**
     * The folder the INI files were written to, and the profile read from server.ini.
     */
    public final File dir;
    public final Profile profile;

    private PluginEnv(File dir, Profile profile) {
        this.dir = dir;
        this.profile = profile;
    }

    public static PluginEnv start(File dir, String server, String project) throws Exception {
        // The absolute folder path with '/' separators replaces every "%D" in both texts.
        String d = dir.getAbsolutePath().replace('\\', '/');
        // project.ini is written first because server.ini names its absolute path in
        // ProjectConfig.
        File projectIni = write(new File(dir, "project.ini"), project.replace("%D", d));
        // The caller's server text follows the [GeneralSettings] section, so it may add further
        // sections but must not repeat that one.
        File serverIni = write(new File(dir, "server.ini"), ("[GeneralSettings]\nProjectConfig=" + projectIni.getAbsolutePath()
                + "\nMdrDir=%D/mdr\nMdrPollTime=3600\n" + server).replace("%D", d));
        Profile profile = new Profile(serverIni.getAbsolutePath());
        PluginEnv env = new PluginEnv(dir, profile);
        MailServer.startup(Configuration.valueOf(profile, "MailServer"));
        DatabaseFactory.initialize(profile);
        CucPool.startup(profile, env);
        RulePool.startup(profile, env);
        ProviderPool.startup(profile);
        MultitenancyManager.initialize(Configuration.valueOf(profile, "Client"));
        JmsFactoryPool.startup(profile);
        JmsConnectionPool.startup();
        ServerProjectPool.startup(Configuration.valueOf(profile, "GeneralSettings"));
        RssHttpServerPool.startup();
        MdrFileService.startup(profile);
        // Runs once the MDR files have been read and before any service starts taking input.
        CucPool.getInstance().notifyOperationalEventListeners();
        // ServicePool starts last, after the projects and providers its services hand transactions
        // to are in place.
        ServicePool.startup(profile);
        return env;
    }

    /** Runs a transaction of the given name/value pairs through the project and returns it. */
    public Transaction run(String project, Object... nameValues) throws Exception {
        Transaction trx = new Transaction();
        // Reads the arguments as name/value pairs. For example, run("L", "a", "x", "b", "y") sets
        // a=x and b=y; each name must be a String.
        for (int i = 0; i < nameValues.length; i += 2) {
            trx.set((String) nameValues[i], nameValues[i + 1]);
        }
        return run(project, trx);
    }

    public Transaction run(String project, Transaction trx) throws Exception {
        // A pooled project instance is borrowed and handed back in finally, even if handleTrx
        // throws; the exception still reaches the caller.
        ServerProject p = ServerProjectPool.getInstance().getReusable(project);
        try {
            p.handleTrx(trx);
        } finally {
            ServerProjectPool.getInstance().reuse(p);
        }
        return trx;
    }

    public void stop() {
        // Services stop first, so no new transactions arrive while the projects and the pools they
        // rely on shut down.
        ServicePool.shutdown();
        RssHttpServerPool.shutdown();
        ServerProjectPool.prepareShutdown();
        MdrFileService.shutdown();
        ServerProjectPool.shutdown();
        MultitenancyManager.shutdown();
        ProviderPool.shutdown();
        RulePool.shutdown(this);
        CucPool.shutdown(this);
        JmsFactoryPool.shutdown();
        JmsConnectionPool.shutdown();
        MailServer.shutdown();
    }
}
