// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase is not served here): a received FCM
// message, its sender ("/topics/<topic>" for a topic message) and its data payload.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	private final String from;
	private final Map<String, String> data;

	public RemoteMessage(String from, Map<String, String> data)
	{
		this.from = from;
		this.data = new HashMap<>(data);
	}

	public String getFrom()
	{
		return from;
	}

	public Map<String, String> getData()
	{
		return data;
	}
}
