// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase is not served here): the topic
// subscriptions of this install, kept in a static set. The relay stand-in reads them (getTopics) to hand
// this install the messages of its topics.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging
{
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private static final Set<String> topics = new TreeSet<>();

	public static FirebaseMessaging getInstance()
	{
		return instance;
	}

	public Task<Void> subscribeToTopic(String topic)
	{
		synchronized (topics)
		{
			topics.add(topicName(topic));
		}
		return Tasks.forResult(null);
	}

	public Task<Void> unsubscribeFromTopic(String topic)
	{
		synchronized (topics)
		{
			topics.remove(topicName(topic));
		}
		return Tasks.forResult(null);
	}

	/**
	 * @return a copy of the topics subscribed to (names without "/topics/")
	 */
	public Set<String> getTopics()
	{
		synchronized (topics)
		{
			return new TreeSet<>(topics);
		}
	}

	// like the real client, accept a name given with the "/topics/" prefix
	private static String topicName(String topic)
	{
		return topic.startsWith("/topics/") ? topic.substring(8) : topic;
	}
}
