// Stand-in for the Firebase Cloud Messaging SDK: one push, built from its data map (and an
// optional notification title/body).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	private final String from;
	private final String to;
	private final String collapseKey;
	private final Map<String, String> data;
	private final Notification notification;

	/**
	 * The Firebase class has no public constructor taking a data map; it is built through its
	 * Builder. Here a push with no sender, target or notification is made directly.
	 */
	public RemoteMessage(Map<String, String> data)
	{
		this(null, null, null, data, null);
	}

	public RemoteMessage(String from, String to, String collapseKey, Map<String, String> data, Notification notification)
	{
		this.from = from;
		this.to = to;
		this.collapseKey = collapseKey;
		this.data = Collections.unmodifiableMap(new HashMap<String, String>(data == null ? Collections.<String, String>emptyMap() : data));
		this.notification = notification;
	}

	public String getFrom()
	{
		return from;
	}

	public String getTo()
	{
		return to;
	}

	public String getCollapseKey()
	{
		return collapseKey;
	}

	public Map<String, String> getData()
	{
		return data;
	}

	/** Null when the push carries only data. */
	public Notification getNotification()
	{
		return notification;
	}

	@Override
	public String toString()
	{
		return "RemoteMessage{from=" + from + ", to=" + to + ", data=" + data + "}";
	}

	public static class Notification
	{
		private final String title;
		private final String body;

		public Notification(String title, String body)
		{
			this.title = title;
			this.body = body;
		}

		public String getTitle()
		{
			return title;
		}

		public String getBody()
		{
			return body;
		}
	}
}
