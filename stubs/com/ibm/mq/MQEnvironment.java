/*
 * Stand-in for the IBM MQ client's connection settings (see MQC). The in-memory queue manager
 * needs none of them: they are only kept.
 */
package com.ibm.mq;

import java.util.Hashtable;

public class MQEnvironment {
	public static String hostname;
	public static int port;
	public static String channel;
	public static Hashtable properties = new Hashtable();
}
