// Stand-in for the RongCloud IM SDK client: an in-process relay. connect() checks the token with the
// backend replacement (GET {breath.urlhead}/rongCloud/checkToken?token=T) on a worker thread and
// returns a separate client per call, so a second client in the same process can act as a room's host.
// A message sent to a chat room is encode()d, decoded through the class registered for its
// MessageTag value and handed to the receive listener of every other client joined to that room.
// Every callback runs on the main looper.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RongIMClient {
	private static final Object LOCK = new Object();
	/** Message classes by their MessageTag value. */
	private static final Map<String, Class<? extends MessageContent>> TYPES = new HashMap<String, Class<? extends MessageContent>>();
	/** Joined clients by chat room id. */
	private static final Map<String, List<RongIMClient>> ROOMS = new HashMap<String, List<RongIMClient>>();
	/** Connected clients. */
	private static final List<RongIMClient> CLIENTS = new ArrayList<RongIMClient>();
	private static String appKey;
	private static RongIMClient latest;
	private static OnReceiveMessageListener pendingListener;
	private static ConnectionStatusListener statusListener;
	private static int lastMessageId;

	private String userId;
	private boolean connected;
	private OnReceiveMessageListener receiveListener;

	private RongIMClient() {
	}

	/** A fresh start of the SDK, as in a new process: clients of an earlier start are dropped. */
	public static void init(Context context, String key) {
		synchronized (LOCK) {
			appKey = key;
			for (RongIMClient client : new ArrayList<RongIMClient>(CLIENTS)) {
				client.drop();
			}
			latest = null;
			pendingListener = null;
		}
	}

	public static void registerMessageType(Class<? extends MessageContent> type) {
		MessageTag tag = type.getAnnotation(MessageTag.class);
		if (tag == null) {
			throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
		}
		synchronized (LOCK) {
			TYPES.put(tag.value(), type);
		}
	}

	/**
	 * Binds the listener to the client most recently returned by connect() (or, before any
	 * connect, to the next one). Each client has its own listener, so a host client made after
	 * the app's client sets its own without taking over the app's.
	 */
	public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		synchronized (LOCK) {
			if (latest != null) {
				latest.receiveListener = listener;
			} else {
				pendingListener = listener;
			}
		}
	}

	public static void setConnectionStatusListener(ConnectionStatusListener listener) {
		synchronized (LOCK) {
			statusListener = listener;
		}
	}

	/** The relay posts no notifications, so there are none to clear. */
	public static void clearNotifications() {
	}

	/**
	 * Returns the new client at once; the token check runs on a worker thread. A known token
	 * gives onSuccess(userId), an unknown one onTokenIncorrect(), a failed request onError. A
	 * user has one connection: connecting again with the same user drops the older client.
	 */
	public static RongIMClient connect(final String token, final ConnectCallback callback) {
		final RongIMClient client = new RongIMClient();
		final boolean initialised;
		synchronized (LOCK) {
			initialised = appKey != null;
			latest = client;
			if (pendingListener != null) {
				client.receiveListener = pendingListener;
				pendingListener = null;
			}
		}
		if (!initialised) {
			post(new Runnable() {
				public void run() {
					callback.onError(ErrorCode.NOT_INIT);
				}
			});
			return client;
		}
		reportStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
		new Thread("RongIMClient-connect") {
			public void run() {
				final String id;
				try {
					id = checkToken(token);
				} catch (IOException | JSONException e) {
					reportStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
					post(new Runnable() {
						public void run() {
							callback.onError(ErrorCode.RC_NET_UNAVAILABLE);
						}
					});
					return;
				}
				post(new Runnable() {
					public void run() {
						if (id == null) {
							callback.onTokenIncorrect();
							return;
						}
						synchronized (LOCK) {
							for (RongIMClient other : new ArrayList<RongIMClient>(CLIENTS)) {
								if (id.equals(other.userId)) {
									// The dropped client gets no status change; the real SDK
									// reports KICKED_OFFLINE_BY_OTHER_CLIENT for the older
									// connection.
									other.drop();
								}
							}
							client.userId = id;
							client.connected = true;
							CLIENTS.add(client);
						}
						reportStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
						callback.onSuccess(id);
					}
				});
			}
		}.start();
		return client;
	}

	/** The user id for a known token, or null for an unknown one. */
	private static String checkToken(String token) throws IOException, JSONException {
		String head = System.getProperty("breath.urlhead", "http://127.0.0.1:18080");
		URL url = new URL(head + "/rongCloud/checkToken?token="
				+ URLEncoder.encode(token == null ? "" : token, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("checkToken answered HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			if (!"1".equals(json.optString("code"))) {
				return null;
			}
			String id = json.getJSONObject("data").optString("userId");
			return id.length() == 0 ? null : id;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * defMessageCount is ignored, so a client that joins late gets no earlier messages; the real
	 * SDK hands it up to that many recent ones on joining.
	 */
	public void joinChatRoom(String roomId, int defMessageCount, final OperationCallback callback) {
		ErrorCode error = null;
		synchronized (LOCK) {
			if (!connected) {
				error = ErrorCode.RC_NET_CHANNEL_INVALID;
			} else {
				List<RongIMClient> members = ROOMS.get(roomId);
				if (members == null) {
					members = new ArrayList<RongIMClient>();
					ROOMS.put(roomId, members);
				}
				if (!members.contains(this)) {
					members.add(this);
				}
			}
		}
		reportOperation(callback, error);
	}

	public void quitChatRoom(String roomId, final OperationCallback callback) {
		ErrorCode error = null;
		synchronized (LOCK) {
			List<RongIMClient> members = ROOMS.get(roomId);
			if (!connected) {
				error = ErrorCode.RC_NET_CHANNEL_INVALID;
			} else if (members == null || !members.remove(this)) {
				error = ErrorCode.NOT_IN_CHATROOM;
			}
		}
		reportOperation(callback, error);
	}

	/** Leaves every room; the client gets and sends nothing more. */
	public void disconnect() {
		synchronized (LOCK) {
			drop();
		}
	}

	/**
	 * Only CHATROOM conversations exist here. pushContent and pushData are for offline pushes,
	 * which a chat room does not send.
	 */
	public void sendMessage(Conversation.ConversationType type, final String targetId,
			MessageContent content, String pushContent, String pushData,
			final SendMessageCallback callback) {
		// The conversation type is never read, and every target is treated as a chat room; the
		// real client also sends to private and group conversations.
		final Integer messageId;
		final List<Runnable> deliveries = new ArrayList<Runnable>();
		ErrorCode error = null;
		synchronized (LOCK) {
			messageId = ++lastMessageId;
			MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
			Class<? extends MessageContent> registered = tag == null ? null : TYPES.get(tag.value());
			List<RongIMClient> members = ROOMS.get(targetId);
			if (!connected) {
				error = ErrorCode.RC_NET_CHANNEL_INVALID;
			} else if (members == null || !members.contains(this)) {
				error = ErrorCode.NOT_IN_CHATROOM;
			} else if (registered == null) {
				error = ErrorCode.PARAMETER_ERROR;
			} else {
				byte[] wire = content.encode();
				final String sender = userId;
				for (final RongIMClient member : members) {
					if (member == this) {
						continue;
					}
					final MessageContent decoded = decode(registered, wire);
					deliveries.add(new Runnable() {
						public void run() {
							OnReceiveMessageListener listener;
							synchronized (LOCK) {
								List<RongIMClient> now = ROOMS.get(targetId);
								listener = now != null && now.contains(member) ? member.receiveListener : null;
							}
							if (listener != null) {
								// left is always 0 here, because the relay delivers each message
								// on its own; the real SDK passes how many messages of the batch
								// remain.
								listener.onReceived(new Message(targetId, sender, decoded,
										System.currentTimeMillis()), 0);
							}
						}
					});
				}
			}
		}
		for (Runnable delivery : deliveries) {
			post(delivery);
		}
		final ErrorCode result = error;
		post(new Runnable() {
			public void run() {
				if (result == null) {
					callback.onCallback(messageId);
				} else {
					callback.onError(messageId, result);
				}
			}
		});
	}

	private static MessageContent decode(Class<? extends MessageContent> type, byte[] wire) {
		try {
			return type.getConstructor(byte[].class).newInstance((Object) wire);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot decode " + type.getName(), e);
		}
	}

	/** Called with LOCK held. */
	private void drop() {
		connected = false;
		CLIENTS.remove(this);
		for (List<RongIMClient> members : ROOMS.values()) {
			members.remove(this);
		}
	}

	private static void reportOperation(final OperationCallback callback, final ErrorCode error) {
		post(new Runnable() {
			public void run() {
				if (error == null) {
					callback.onSuccess();
				} else {
					callback.onError(error);
				}
			}
		});
	}

	private static void reportStatus(final ConnectionStatusListener.ConnectionStatus status) {
		final ConnectionStatusListener listener;
		synchronized (LOCK) {
			listener = statusListener;
		}
		if (listener != null) {
			post(new Runnable() {
				public void run() {
					listener.onChanged(status);
				}
			});
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Only these five codes exist and none carries a number; the real ErrorCode has many more,
	 * each with getValue.
	 */
	public enum ErrorCode {
		/** The client is not connected. */
		RC_NET_CHANNEL_INVALID,
		/** The token check could not reach the server. */
		RC_NET_UNAVAILABLE,
		/** The client has not joined that chat room. */
		NOT_IN_CHATROOM,
		/** The message class has no registered MessageTag. */
		PARAMETER_ERROR,
		/** init was not called before connect. */
		NOT_INIT
	}

	public static abstract class ConnectCallback {
		public abstract void onTokenIncorrect();

		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);
	}

	/** onSuccess or onError is called; the onFail forms are kept for callers that override them. */
	public static abstract class OperationCallback {
		public abstract void onSuccess();

		public abstract void onError(ErrorCode errorCode);

		public void onFail(ErrorCode errorCode) {
		}

		public void onFail(int errorCode) {
		}
	}

	/** The relay calls onCallback on success, which hands on to onSuccess. */
	public static abstract class SendMessageCallback {
		public void onCallback(Integer messageId) {
			onSuccess(messageId);
		}

		public abstract void onSuccess(Integer messageId);

		public abstract void onError(Integer messageId, ErrorCode errorCode);
	}

	public interface OnReceiveMessageListener {
		/** left: how many more messages are waiting for this client. */
		boolean onReceived(Message message, int left);
	}

	public interface ConnectionStatusListener {
		void onChanged(ConnectionStatus status);

		/**
		 * Only three states exist here; the real enum also has states such as DISCONNECTED and
		 * KICKED_OFFLINE_BY_OTHER_CLIENT, which this relay never reports.
		 */
		enum ConnectionStatus {
			CONNECTED(0, "Connect Success."),
			CONNECTING(1, "Connecting"),
			NETWORK_UNAVAILABLE(-1, "Network is unavailable.");

			private final int value;
			private final String message;

			ConnectionStatus(int value, String message) {
				this.value = value;
				this.message = message;
			}

			public int getValue() {
				return value;
			}

			public String getMessage() {
				return message;
			}
		}
	}
}
