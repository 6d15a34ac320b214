// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase is not served here): a plain
// Service. Whoever plays FCM (the relay stand-in's delivery, a test) calls onMessageReceived / onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onMessageReceived(RemoteMessage message)
	{
	}

	public void onNewToken(String token)
	{
	}
}
