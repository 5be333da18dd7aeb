// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (Google's push service is not reachable here): a received push message.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its data key/value pairs. Messages are built with Builder, as data messages;
 * they carry no notification part.
 */
public final class RemoteMessage {

	private final Map<String, String> data;

	private RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	/**
	 * The data pairs; empty, never null, when the message has none.
	 */
	public Map<String, String> getData() {
		return data;
	}

	/**
	 * The notification part: always null for a data message.
	 */
	public Notification getNotification() {
		return null;
	}

	/**
	 * The notification part of a message (title and text shown by the system).
	 */
	public static class Notification {

		private Notification() {
		}
	}

	/**
	 * Builds a data message.
	 */
	public static class Builder {

		private final Map<String, String> data = new HashMap<>();

		/**
		 * @param to the recipient's token
		 */
		public Builder(String to) {
		}

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(new HashMap<>(data));
		}
	}
}
