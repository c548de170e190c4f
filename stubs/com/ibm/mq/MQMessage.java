/*
 * Stand-in for the IBM MQ client's message (see MQC): its ids, its reply queue and its text.
 */
package com.ibm.mq;

public class MQMessage {
	public byte[] messageId = MQC.MQMI_NONE;
	public byte[] correlationId = MQC.MQCI_NONE;
	public String replyToQueueName;
	final StringBuilder text = new StringBuilder();
	private int read;

	public void writeString(String s) {
		text.append(s);
	}

	public int getMessageLength() {
		return text.length();
	}

	public String readString(int length) {
		read += length;
		return text.substring(read - length, read);
	}
}
