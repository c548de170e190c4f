/*
 * Stand-in for the IBM MQ client's queue manager (see MQC): every connection to the same queue
 * manager name shares its in-memory queues.
 */
package com.ibm.mq;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MQQueueManager {
	private static final Map<String, Map<String, LinkedList<MQMessage>>> MANAGERS = new HashMap<>();

	private final Map<String, LinkedList<MQMessage>> queues;
	private boolean connected = true;

	public MQQueueManager(String name) {
		synchronized (MANAGERS) {
			queues = MANAGERS.computeIfAbsent(name, n -> new HashMap<>());
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public MQQueue accessQueue(String name, int openOptions) {
		synchronized (queues) {
			return new MQQueue(queues.computeIfAbsent(name, n -> new LinkedList<>()));
		}
	}

	public MQQueue accessQueue(String name, int openOptions, String queueManagerName, String dynamicQueueName, String alternateUserId) {
		return accessQueue(name, openOptions);
	}

	public void disconnect() {
		connected = false;
	}

	public void close() {
		connected = false;
	}
}
