// Stand-in for the RongCloud IM SDK: one message as handed to a receive listener by the in-process
// relay (io.rong.imlib.RongIMClient).
package io.rong.imlib.model;

public class Message {
	private final String targetId;
	private final String senderUserId;
	private final MessageContent content;
	private final long receivedTime;

	public Message(String targetId, String senderUserId, MessageContent content, long receivedTime) {
		this.targetId = targetId;
		this.senderUserId = senderUserId;
		this.content = content;
		this.receivedTime = receivedTime;
	}

	/** The chat room the message was sent to. */
	public String getTargetId() {
		return targetId;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public MessageContent getContent() {
		return content;
	}

	/** Milliseconds since the epoch at which the relay handed the message over. */
	public long getReceivedTime() {
		return receivedTime;
	}
}
