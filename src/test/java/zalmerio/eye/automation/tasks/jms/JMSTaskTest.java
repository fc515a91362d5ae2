package zalmerio.eye.automation.tasks.jms;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.TaskData;

/**
 * A message published by the JMS task to a queue and to a topic of an embedded ActiveMQ broker,
 * whose connection factories the JMS media looks up through JNDI.
 */
public class JMSTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			BrokerService broker = new BrokerService();
			broker.setBrokerName("zalmerioTest");
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.start();
			TestProduct.write(new File("."), "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.jms.JMSAccount\""
					+ " id=\"mq\" name=\"mq\"" + (System.getProperty("java.naming.factory.initial") != null ? "" // the JVM's default JNDI settings
					: " jndiContextFactory=\"org.apache.activemq.jndi.ActiveMQInitialContextFactory\" jndiURL=\"vm://zalmerioTest?create=false\"")
					+ " queueConnectionFactory=\"QueueConnectionFactory\""
					+ " topicConnectionFactory=\"TopicConnectionFactory\"/></AddressBook>");
			Connection con = new ActiveMQConnectionFactory("vm://zalmerioTest?create=false").createConnection();
			con.start();
			Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer queue = session.createConsumer(session.createQueue("alerts"));
			MessageConsumer topic = session.createConsumer(session.createTopic("events"));

			JMSTask task = new JMSTask();
			task.setJmsAccountId("mq");
			task.setQueueName("alerts");
			task.setJmsMsgStr("disk is full");
			task.execute();
			task = new JMSTask();
			task.setJmsAccountId("mq");
			task.setTopicName("events");
			task.setJmsMsgStr("disk is fine");
			task.execute();

			System.out.println("queue=" + ((TextMessage)queue.receive(10000)).getText());
			// args: the values of [HOST] in the task data of one queue task's successive runs
			task = new JMSTask();
			task.setJmsAccountId("mq");
			task.setQueueName("alerts");
			task.setJmsMsgStr("disk of [HOST] is full");
			for (int i = 0; i < args.length; i++)
			{
				java.util.Properties data = new java.util.Properties();
				data.setProperty("[HOST]", args[i]);
				TaskData taskData = new TaskData();
				taskData.setTaskDataProperties(data);
				task.setTaskData(taskData);
				task.execute();
				System.out.println("run" + i + "=" + ((TextMessage)queue.receive(10000)).getText());
			}
			System.out.println("topic=" + ((TextMessage)topic.receive(10000)).getText());
			con.close();
			broker.stop();
			System.exit(0);
		}
	}

	@Test
	public void messagesArePublished() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals("disk is full", TestProduct.value(out, "queue"));
		assertEquals("disk is fine", TestProduct.value(out, "topic"));
	}

	@Test
	public void accountWithoutJndiSettingsUsesTheDefaultContext() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, new String[] { "-Djava.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory",
				"-Djava.naming.provider.url=vm://zalmerioTest?create=false" }, Scenario.class);
		assertEquals(out, "disk is full", TestProduct.value(out, "queue"));
	}

	@Test
	public void eachRunSendsItsOwnTaskData() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class, "web1", "web2");
		assertEquals(out, "disk of web1 is full", TestProduct.value(out, "run0"));
		assertEquals(out, "disk of web2 is full", TestProduct.value(out, "run1"));
	}
}
