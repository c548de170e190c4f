/*
 * Stand-in for the IBM MQ client's constants (com.ibm.mq.allclient), with the values of the real
 * client. The stubs/com/ibm/mq classes take the real client's place in the tests, since no queue
 * manager can be had here: they keep the queues in memory, inside the JVM.
 */
package com.ibm.mq;

public interface MQC {
	byte[] MQMI_NONE = new byte[24];
	byte[] MQCI_NONE = new byte[24];
	int MQOO_INPUT_AS_Q_DEF = 1;
	int MQOO_OUTPUT = 16;
	int MQOO_INQUIRE = 32;
	int MQOO_FAIL_IF_QUIESCING = 8192;
	int MQGMO_WAIT = 1;
	int MQGMO_FAIL_IF_QUIESCING = 8192;
	int MQGMO_CONVERT = 16384;
	int MQCC_FAILED = 2;
	int MQRC_NO_MSG_AVAILABLE = 2033;
}
