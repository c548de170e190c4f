/*
 * Stand-in for the IBM MQ client's exception (see MQC), with its completion and reason codes.
 */
package com.ibm.mq;

import java.io.OutputStreamWriter;

public class MQException extends Exception {
	public static volatile OutputStreamWriter log;
	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super("MQJE001: Completion Code '" + completionCode + "', Reason '" + reasonCode + "'.");
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}
