/*
 * Starts one server environment whose projects call out to services that the same server runs, and
 * checks the answers that come back. The socket services, the HttpService and the JmsService hand
 * requests to project Echo, which concatenates a and b into ab and sets answer to "ok". Project
 * Out reaches Echo over Http and Jms and also sends a to Kafka, where the KafkaService runs
 * project Tgt to add that id to the IDS list. Setup writes the PRM and ISO definition files, the
 * Kafka client properties, project.ini and server.ini into one temporary folder, then starts
 * everything once for both tests.
 */
package com.brirodor.server.plugin;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.idlist.IdListProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static com.brirodor.server.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Call-outs: the socket plugins against this server's own socket services, Http against its
 * HttpService, Jms through ActiveMQ (vm://) to its JmsService, Kafka to a 0.8 broker run here and
 * read back by its KafkaService.
 */
public class CallOutPluginTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started once in start() and shared by both tests; it stays null if setup fails before
     * assignment.
     */
    private static PluginEnv env;
    /**
     * Each name minus its trailing "P", plus "S", gives the plugin section, and its index picks
     * the port. For example, "CsvP" uses section "CsvS" with port p[0], the port of the Csv
     * service.
     */
    private static final String[] SOCKET_PROJECTS = {"CsvP", "WsvP", "PrmP", "S2SP", "IsoP"};

    @BeforeClass
    public static void start() throws Exception {
        File d = tmp.getRoot();
        // The returned array holds the ZooKeeper port first and the broker port second.
        int[] ports = startKafka(d, "t1");
        int zkPort = ports[0], kafkaPort = ports[1];
        // Properties for the Kafka plugin's producer, pointed at the broker started above.
        write(new File(d, "producer.properties"), "metadata.broker.list=127.0.0.1:" + kafkaPort
            + "\nrequest.required.acks=1\nproducer.type=sync\n");
        // Consumer properties for the KafkaService; with auto.offset.reset=smallest, the consumer
        // reads messages from the start of the topic.
        write(new File(d, "consumer.properties"), "zookeeper.connect=127.0.0.1:" + zkPort
            + "\ngroup.id=g\nauto.offset.reset=smallest\n");
        // PRM layouts: request 0100 carries a and b as X(3), and response 0110 carries ab as X(6)
        // and answer as X(2).
        write(new File(d, "prm0100.ini"), "Project=Echo\n[UserData]\na=X(3)\nb=X(3)\n");
        write(new File(d, "prm0110.ini"), "[UserData]\nab=X(6)\nanswer=X(2)\n");
        write(new File(d, "prm.ini"), "MessageLengthPrefixSize=2\nRequestMtiVariable=\"0100\"\nResponseMtiVariable=\"0110\"\n"
            + "[RequestMti]\n0100=%D/prm0100.ini\n[ResponseMti]\n0110=%D/prm0110.ini\n".replace("%D", d.getPath()));
        // Defines ISO fields 1 to 64: field 2 is "N ..19, PAN" and every other field is "ANS
        // ...999, F" followed by its number.
        StringBuilder fields = new StringBuilder("[Fields]\n");
        for (int i = 1; i <= 64; i++) {
            fields.append(i).append('=').append(i == 2 ? "N ..19, PAN" : "ANS ...999, F" + i).append('\n');
        }
        write(new File(d, "fields.ini"), fields.toString());
        // Maps the request's pan, a and b to fields 2, 48 and 61, and the response's pan, ab and
        // answer to fields 2, 62 and 63.
        write(new File(d, "iso0100.ini"), "Project=Echo\nRequestMti=0100\nResponseMti=0110\n[0100]\npan=2, M\na=48, M\n"
            + "b=61, C\n[0110]\npan=2, M\nab=62, M\nanswer=63, C\n");
        write(new File(d, "iso.ini"), ("MessageLengthPrefixSize=2\nRequestMti=\"0100\"\nIsoDefinitionFile=%D/fields.ini\nCharacterEncoding=EBCDIC\n"
            + "LengthEncoding=EBCDIC\nBitmapEncoding=BINARY\n[RequestMti]\n0100=%D/iso0100.ini\n").replace("%D", d.getPath()));
        // p[0] to p[4] are the socket services' ports in SOCKET_PROJECTS order, and p[5] is
        // Jetty's port for the HttpService.
        int[] p = new int[6];
        for (int i = 0; i < p.length; i++) {
            p[i] = freePort();
        }
        // Tgt adds a to the IDS list when Kafka input reaches it; Out chains the Http, Jms and
        // Kafka call-outs.
        StringBuilder project = new StringBuilder("[ProjectEcho]\nProject=Echo\nEnable=true\n"
            + "Plugins=Concat(a, b, ab), Set(answer, \"ok\")\n"
            + "[ProjectTgt]\nProject=Tgt\nEnable=true\nPlugins=AddId(IDS, a)\n"
            + "[ProjectOut]\nProject=Out\nEnable=true\nPlugins=Web, Jm, Kf\n"
            + "[Web]\nPluginClass=Http\nUrl=http://127.0.0.1:" + p[5] + "/url\nVariables=a,b\nResponseCodeVariable=code\n"
            + "[Jm]\nPluginClass=Jms\nJmsConnection=Amq\nJmsDestination=dynamicQueues/requests\nJmsMessageType=URL\n"
            + "Variables=a,b\nReplyJmsDestination=TEMPORARY\nReplyJmsMessageType=MAP\nReplyTimeout=10000\n"
            + "[Kf]\nPluginClass=Kafka\nTopic=\"t1\"\nProducerProperties=%D/producer.properties\nFormat=URL\nVariables=a\n"
            + "[CsvS]\nPluginClass=CsvSocket\nVariables=a,b\n"
            + "[WsvS]\nPluginClass=WsvSocket\nVariables=a:3,b:3\nTrim=true\n"
            + "[PrmS]\nPluginClass=Prm\nInitializationFile=%D/prm.ini\n"
            + "[S2SS]\nPluginClass=S2S\n"
            + "[IsoS]\nPluginClass=Base24Iso\nInitializationFile=%D/iso.ini\n");
        for (int i = 0; i < SOCKET_PROJECTS.length; i++) {
            String name = SOCKET_PROJECTS[i];
            String section = name.substring(0, name.length() - 1) + "S";
            project.append("[Project").append(name).append("]\nProject=").append(name).append("\nEnable=true\nPlugins=")
                .append(section).append("\n");
            // Inserts Host, Port and SocketTimeout just after the section's header line, whose
            // length is the name plus 3 for '[', ']' and '\n'. For example, "[CsvS]\n" is 4 + 3 =
            // 7 characters.
            project.insert(project.indexOf("[" + section + "]\n") + section.length() + 3,
                "Host=127.0.0.1\nPort=" + p[i] + "\nSocketTimeout=10\n");
        }
        // The services bind to the ports chosen above. JmsIn listens on the same queue that Jm
        // sends to and replies as a MAP, and KafkaIn reads topic t1 into Tgt.
        env = PluginEnv.start(d, "[Provider]\nIDS=IdListMemoryProvider\n[IDS]\n"
                + "[ConsumerServer]\nBindAddress=127.0.0.1\nSocketShutdownTimeout=1\n[Services]\n"
                + "Csv=CsvService(" + p[0] + ", Echo)\nWsv=WsvService(" + p[1] + ", Echo)\n"
                + "Prm=PrmService(" + p[2] + ", '%D/prm.ini')\nS2S=S2SService(" + p[3] + ", Echo)\n"
                + "Iso=Base24IsoService(" + p[4] + ", '%D/iso.ini')\nUrl=HttpService(Jetty, url, Echo)\n"
                + "JmsIn=JmsService(Echo)\nKafkaIn=KafkaService(Tgt)\n"
                + "[Jetty]\nPort=" + p[5] + "\n[Wsv]\nTrim=true\n"
                + "[Amq]\nInitialContextFactory=org.apache.activemq.jndi.ActiveMQInitialContextFactory\n"
                + "ProviderUrl=vm://localhost?broker.persistent=false&broker.useJmx=false\nConnectionFactoryBindingName=ConnectionFactory\n"
                + "[JmsIn]\nJmsConnection=Amq\nJmsDestination=dynamicQueues/requests\nJmsMessageType=URL\nSendReply=true\n"
                + "ReplyJmsMessageType=MAP\n"
                + "[KafkaIn]\nConsumerProperties=%D/consumer.properties\nTopic=t1\nFormat=URL\n",
            project.toString());
        // the socket plugins connect when their project loads, so they load once the services run
        ServerProjectPool.getInstance().update();
    }

    @AfterClass
    public static void stop() {
        if (env != null) {
            env.stop();
        }
        // The broker is stopped after env, which holds the KafkaService's consumer.
        stopKafka();
    }

    @Test
    public void socketPluginsCallTheSocketServices() throws Exception {
        for (String project : SOCKET_PROJECTS) {
            // Every socket project sends the same values; pan is included for the ISO request,
            // which maps it to field 2.
            Transaction t = env.run(project, "pan", "4111111111111111", "a", "x", "b", "y");
            // PRM fields are fixed-width X(3), so the service concatenates "x  " and "y  "
            assertEquals(project + " " + t, "xy", String.valueOf(t.getValue("ab")).replace(" ", ""));
            assertEquals(project, "ok", t.getValue("answer"));
        }
    }

    @Test
    public void httpJmsAndKafkaCallOuts() throws Exception {
        // Http must answer 200, and ab and answer must come back from Echo through the call-outs.
        Transaction t = env.run("Out", "a", "k1", "b", "y");
        assertEquals("200", String.valueOf(t.getValue("code")));
        assertEquals("k1y", t.getValue("ab"));
        assertEquals("ok", t.getValue("answer"));
        IdListProvider ids = ProviderPool.get("IDS", IdListProvider.class);
        // The Kafka path runs asynchronously, so the test waits up to 15 s for Tgt to add "k1" to
        // IDS.
        assertTrue(waitFor(() -> ids.existId("k1"), 15000));
    }
}
