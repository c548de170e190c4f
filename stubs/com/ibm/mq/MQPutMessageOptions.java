/*
 * Stand-in for the IBM MQ client's put options (see MQC); the in-memory queues need none.
 */
package com.ibm.mq;

public class MQPutMessageOptions {
}
