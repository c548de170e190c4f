/*
 * Stand-in for the IBM MQ client's get options (see MQC): MQGMO_WAIT waits up to waitInterval ms.
 */
package com.ibm.mq;

public class MQGetMessageOptions {
	public int options;
	public int waitInterval;
}
