package com.torlalor.brain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.CountDownLatch;

public class FirebaseMsgSvc extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		SendService.scheduleFirebaseCheck(this);
		
		String from = message.getFrom();
		if (from == null) return;
		if (message.getData().size() <= 0) return;
		if (!message.getData().containsKey("message")) return;
		String candidate = message.getData().get("message");
		
		String sid = null;
		if (!from.startsWith("/topics/"))
		{
			// try to extract the connection id from the message itself
			if (candidate.startsWith("TOPIC."))
			{
				int pos = candidate.indexOf(".APPID.");
				if (pos > 6)
				{
					String topic = candidate.substring(6, pos);
					candidate = candidate.substring(pos+1);
					if (topic.length() == 11) sid = topic.substring(0, 9);
				}
			}
			
			// if this fails then ignore the message immediately
			if (sid == null) return;
		}
		if (sid == null) sid = from.substring(8, 17);

		// ignore deleted or unknown connections
		SharedPreferences prefs = getSharedPreferences(sid, Context.MODE_PRIVATE);
		if (prefs.getBoolean("deleted", false)) return;
		if (!prefs.contains("connection_name")) return;

		// got a valid msg, hand it over on the main thread
		if (!candidate.startsWith("APPID.")) return;
		int pos = candidate.indexOf(".SMS.");
		if (pos < 10) return;
		final String appId = candidate.substring(6, pos);
		String prevAppId = prefs.getString("appId", "");
		if (!prevAppId.isEmpty())
		{
			if (!appId.equalsIgnoreCase(prevAppId)) return;
		}
		
		String base64;
		base64 = candidate.substring(pos+5);  // BASE64
		final byte[] msg = Base64.decode(base64, Base64.DEFAULT);

		final String connectionId = sid;
		final CountDownLatch cdl = new CountDownLatch(1);
		Handler handler = new Handler(getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				IncomingSMS.handleSegmentedSms(FirebaseMsgSvc.this, msg, connectionId, appId);
				cdl.countDown();
			}
		});
		try { cdl.await(); } 
		catch (InterruptedException cause) {};
	}
	
	@Override
	public void onNewToken(String token)
	{
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
		{
			@Override
			public void onComplete(Task<InstanceIdResult> task)
			{
				if (task.isSuccessful())
				{
					String token = task.getResult().getToken();
					BrainUtils.getAppPrefs(FirebaseMsgSvc.this).edit().putString("fcmToken", token).apply();
				}
			}
		});  
	}
}
