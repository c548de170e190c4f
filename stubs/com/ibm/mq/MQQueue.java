/*
 * Stand-in for the IBM MQ client's queue (see MQC): put gives a message with no id a new one; get
 * takes the first message whose correlation id matches the asked one (any, for MQCI_NONE), waiting
 * up to waitInterval with MQGMO_WAIT, and fails with MQRC_NO_MSG_AVAILABLE when none comes.
 */
package com.ibm.mq;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public class MQQueue {
	private final LinkedList<MQMessage> messages;

	MQQueue(LinkedList<MQMessage> messages) {
		this.messages = messages;
	}

	public void put(MQMessage message, MQPutMessageOptions options) {
		MQMessage stored = new MQMessage();
		stored.messageId = Arrays.equals(message.messageId, MQC.MQMI_NONE) ? Arrays.copyOf(UUID.randomUUID().toString().getBytes(), 24) : message.messageId;
		message.messageId = stored.messageId;
		stored.correlationId = message.correlationId;
		stored.replyToQueueName = message.replyToQueueName;
		stored.text.append(message.text);
		synchronized (messages) {
			messages.add(stored);
			messages.notifyAll();
		}
	}

	public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
		long end = System.currentTimeMillis() + ((options.options & MQC.MQGMO_WAIT) != 0 ? options.waitInterval : 0);
		synchronized (messages) {
			for (long left = 1; left > 0; left = end - System.currentTimeMillis()) {
				for (Iterator<MQMessage> it = messages.iterator(); it.hasNext();) {
					MQMessage found = it.next();
					if (Arrays.equals(message.correlationId, MQC.MQCI_NONE) || Arrays.equals(message.correlationId, found.correlationId)) {
						it.remove();
						message.messageId = found.messageId;
						message.correlationId = found.correlationId;
						message.replyToQueueName = found.replyToQueueName;
						message.text.append(found.text);
						return;
					}
				}
				try {
					messages.wait(Math.max(left, 1));
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NO_MSG_AVAILABLE, this);
	}

	public void close() {
	}
}
