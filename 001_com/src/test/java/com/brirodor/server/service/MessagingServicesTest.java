/*
 * Drives projects through a JMS service on an embedded ActiveMQ broker and through two Kafka
 * consumers. Setup starts Kafka and a byte producer, then starts P for JMS and K, which writes ab
 * with a ListWriter under out. It writes consumer properties for ZooKeeper-based and broker-based
 * reading and starts the JMS factory and connection pools before the services. Teardown stops them
 * in reverse. The JMS test waits for a map reply on a temporary queue. The Kafka tests send a
 * URL-format record and poll out for a csv holding the result.
 */
package com.brirodor.server.service;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.service.TransTestSupport.*;
import static org.junit.Assert.*;

import com.elsatra.profile.Profile;
import com.brirodor.server.jms.JmsConnectionPool;
import com.brirodor.server.jms.JmsFactoryPool;

import java.io.*;
import java.util.*;

import javax.jms.*;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** JmsService against an embedded ActiveMQ broker; KafkaService and KafkaLLService against Kafka 0.8 run here. */
public class MessagingServicesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File dir;
	/**
	 * Sends raw byte keys and values to either topic; closed in stop.
	 */
	private static KafkaProducer<byte[], byte[]> producer;

	@BeforeClass
	public static void start() throws Exception {
		dir = tmp.getRoot();
		// Index 0 feeds zookeeper.connect and index 1 feeds bootstrap.servers and broker.connect.
		int[] ports = startKafka(dir, "hl", "ll");
		int zkPort = ports[0], kafkaPort = ports[1];
		Properties producerProps = new Properties();
		producerProps.put("bootstrap.servers", "127.0.0.1:" + kafkaPort);
		producerProps.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
		producerProps.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
		producer = new KafkaProducer<byte[], byte[]>(producerProps);

		// K concatenates a and b into ab and writes ab under out, the folder kafkaRoundTrip
		// searches.
		startProjects(dir, PROJECT_P + "[Project2]\nEnable=true\nProject=K\nPlugins=Concat(a, b, ab), Out\n[Out]\nPluginClass=ListWriter\nBaseDir=" + path(new File(dir, "out"))
				+ "\nVariables=ab\nEntries=1\nNoClientId=true\n");
		// auto.offset.reset=smallest lets the group read a record sent before it first joined.
		write(new File(dir, "hl.properties"), "zookeeper.connect=127.0.0.1:" + zkPort + "\ngroup.id=g\nauto.offset.reset=smallest\n");
		// A 200 ms commit interval commits offsets soon, which kafkaLLService waits to see under
		// offsets.
		write(new File(dir, "ll.properties"), "broker.connect=127.0.0.1:" + kafkaPort + "\nauto.offset.reset=smallest\nfetch.wait.max.ms=100\nauto.commit.enable=true\nauto.commit.interval.ms=200\n");
		Profile profile = new Profile(write(new File(dir, "server.ini"), "[Services]\nJms=JmsService(P)\nKafka=KafkaService(K)\nKafkaLL=KafkaLLService(K)\n"
				+ "[Amq]\nInitialContextFactory=org.apache.activemq.jndi.ActiveMQInitialContextFactory\nProviderUrl=vm://localhost?broker.persistent=false&broker.useJmx=false\n"
				+ "ConnectionFactoryBindingName=ConnectionFactory\n"
				+ "[Jms]\nJmsConnection=Amq\nJmsDestination=dynamicQueues/requests\nJmsMessageType=URL\nSendReply=true\nReplyJmsMessageType=MAP\n"
				+ "[Kafka]\nConsumerProperties=" + path(new File(dir, "hl.properties")) + "\nTopic=hl\nFormat=URL\n"
				+ "[KafkaLL]\nConsumerProperties=" + path(new File(dir, "ll.properties")) + "\nTopic=ll\nFormat=URL\nOffsetDir=" + path(new File(dir, "offsets")) + "\n").getPath());
		// Started before startServices and shut down after stopAll.
		JmsFactoryPool.startup(profile);
		JmsConnectionPool.startup();
		startServices(dir, read(new File(dir, "server.ini")));
	}

	@AfterClass
	public static void stop() {
		stopAll();
		JmsConnectionPool.shutdown();
		JmsFactoryPool.shutdown();
		if (producer != null) producer.close();
		stopKafka();
	}

	@Test
	public void jmsServiceWithReply() throws Exception {
		// create=false joins the broker already embedded for the service instead of starting
		// another.
		Connection connection = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Its JMSReplyTo address is where SendReply sends the answer. receive returns null
			// after 10 s, which fails the instanceof assertion.
			TemporaryQueue replies = session.createTemporaryQueue();
			TextMessage request = session.createTextMessage("a=x&b=y");
			request.setJMSReplyTo(replies);
			// Through JNDI, dynamicQueues/requests names this same queue, requests.
			session.createProducer(session.createQueue("requests")).send(request);
			Message reply = session.createConsumer(replies).receive(10000);
			assertTrue(String.valueOf(reply), reply instanceof MapMessage);
			assertEquals("xy", ((MapMessage) reply).getString("ab"));
			assertEquals("ok", ((MapMessage) reply).getString("answer"));
		} finally {
			connection.close();
		}
	}

	/**
	 * get() waits for the send to be acknowledged. The value is then looked up with the topic
	 * appended, for example high+hl gives highhl, polling for up to 20 s. The one-element array
	 * lets the lambda hand out the file's text, and null is returned on timeout.
	 */
	private static String kafkaRoundTrip(String topic, String value) throws Exception {
		producer.send(new ProducerRecord<byte[], byte[]>(topic, ("a=" + value + "&b=" + topic).getBytes("UTF-8"))).get();
		File out = new File(dir, "out");
		String[] found = new String[1];
		waitFor(() -> {
			// listFiles is null until the writer has created out.
			for (File f : out.listFiles() == null ? new File[0] : out.listFiles())
				if (f.getName().endsWith(".csv") && read(f).contains(value + topic)) found[0] = read(f);
			return found[0] != null;
		}, 20000);
		return found[0];
	}

	@Test
	public void kafkaService() throws Exception {
		assertNotNull(kafkaRoundTrip("hl", "high"));
	}

	@Test
	public void kafkaLLService() throws Exception {
		assertNotNull(kafkaRoundTrip("ll", "low"));
		// Committed offsets must appear as files within 10 s.
		assertTrue(waitFor(() -> new File(dir, "offsets").list().length > 0, 10000));
	}
}
