/*
 * Reads queue messages one at a time through MQSample, opening the connection lazily and keeping
 * the last message for parsing. getMessageAsElement and getMessageMetadata work on whatever the
 * last read left. They must therefore follow getNextMessageUserData and come before the next read
 * or clearLastFromMQ. Every method locks the instance, so the connection and the last message
 * change only under that lock.
 */
package zalmerio.logic.data.mapping.mq;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import com.ibm.mq.MQMessage;

import zalmerio.eye.util.XMLUtil;

/**
 * An IBM MQ queue read as a data source: each message holds an XML document whose root element is
 * the data, and the configured message descriptor fields are its meta data. The last message read
 * is kept until it is cleared.
 */
public class MQDataSource {

	protected static Logger log = Logger.getLogger(MQDataSource.class);

	protected MQConfiguration mqConfiguration;
	protected MQMessageMetaDataCollection metaDataCollection = new MQMessageMetaDataCollection();

	/**
	 * Null until the first read, and again after close or a failed read; connect creates it on
	 * demand.
	 */
	protected MQSample mq;
	protected MQMessage lastMessage;
	protected String lastData;

	public MQConfiguration getMQConfiguration() {
		return mqConfiguration;
	}

	public void setMQConfiguration(MQConfiguration mqConfiguration) {
		this.mqConfiguration = mqConfiguration;
	}

	public MQMessageMetaDataCollection getMetaDataCollection() {
		return metaDataCollection;
	}

	public void setMetaDataCollection(MQMessageMetaDataCollection metaDataCollection) {
		this.metaDataCollection = metaDataCollection;
	}

	/**
	 * Takes the configuration of the given data source, keeping this object; the connection is
	 * opened again on the next read.
	 */
	public synchronized void setDataSource(MQDataSource ds) {
		if (ds == null) {
			return;
		}
		// Closing first makes the next read reconnect with the new configuration instead of
		// reusing the old queue.
		close();
		this.mqConfiguration = ds.getMQConfiguration();
		this.metaDataCollection = ds.getMetaDataCollection();
	}

	protected synchronized void connect() throws Exception {
		// The existing connection is reused only when it is both connected and open.
		if (mq != null && mq.isConnected() && mq.isOpen()) {
			return;
		}
		mq = new MQSample(mqConfiguration);
		mq.initMQMgr();
	}

	/**
	 * Reads the next message of the queue (waiting for one) and keeps it.
	 *
	 * @return its text, or null when none could be read
	 */
	public synchronized String getNextMessageUserData() {
		// Cleared first so a failed read leaves no earlier message for the parse and metadata
		// methods.
		lastMessage = null;
		lastData = null;
		try {
			connect();
			MQMessage msg = mq.getNextMessage();
			lastMessage = msg;
			// The whole body is read as a string of getDataLength bytes.
			lastData = msg.readStringOfByteLength(msg.getDataLength());
		} catch (Exception e) {
			log.error("Failed to read message from queue " + (mqConfiguration == null ? null : mqConfiguration.getQueueName()), e);
			// Any failure drops the connection so the next call reconnects; this call then returns
			// null.
			close();
		}
		return lastData;
	}

	/**
	 * @return the root element of the last message's XML text, or null
	 */
	public synchronized Element getMessageAsElement() {
		// Blank text gives null without parsing; outer whitespace is trimmed before parsing.
		if (lastData == null || lastData.trim().length() == 0) {
			return null;
		}
		return XMLUtil.parseString(lastData.trim());
	}

	/**
	 * @return the meta data fields of the last message, or null when there is none
	 */
	public synchronized Properties getMessageMetadata() {
		if (lastMessage == null) {
			return null;
		}
		// Without a collection an empty Properties comes back, so null means only that no message
		// is held.
		return metaDataCollection == null ? new Properties() : metaDataCollection.getMetaData(lastMessage);
	}

	/**
	 * The last message was handed on; it is forgotten.
	 */
	public synchronized void clearLastFromMQ() {
		if (mq != null) {
			mq.releaseMessage();
		}
		lastMessage = null;
		lastData = null;
	}

	public synchronized void close() {
		if (mq != null) {
			try {
				mq.closeMQMgr();
			} catch (Exception e) {
				log.error("Failed to close queue manager", e);
			}
			mq = null;
		}
	}
}
