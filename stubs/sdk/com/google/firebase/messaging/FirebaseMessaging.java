// Stand-in for the Firebase Cloud Messaging SDK: topic subscription does nothing (pushes are
// delivered by creating the service and calling onMessageReceived).
package com.google.firebase.messaging;

public class FirebaseMessaging
{
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	public static FirebaseMessaging getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Unlike Firebase, subscribes nothing.
	 */
	public void subscribeToTopic(String topic)
	{
	}
}
