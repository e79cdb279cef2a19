package com.zenmetor.util;

import java.io.Serializable;

/**
 * The two ends of a one-to-one chat, handed to the chat screens under "chatpeer".
 */
public class ChatPeerEntity implements Serializable {
	public String mSender;
	public String mSenderServiceName;
	public String mReceiver;
	public String mReceiverServiceName;
	public String mStudentName;
	public String mGuardianName;
}
