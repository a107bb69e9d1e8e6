// Stand-in for the RongCloud IM SDK: conversation kinds. The relay serves chat rooms only.
package io.rong.imlib.model;

public class Conversation {
	public enum ConversationType {
		CHATROOM
	}
}
