// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase is not served here): hands out this
// install's FCM registration token, made once per process at first use.
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private static String token = null;

	public static FirebaseInstanceId getInstance()
	{
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId()
	{
		final String t = getToken();
		return Tasks.<InstanceIdResult>forResult(new InstanceIdResult()
		{
			@Override
			public String getToken()
			{
				return t;
			}
		});
	}

	// a token in the form FCM uses: "<instance id>:<registration>"
	private static synchronized String getToken()
	{
		if (token == null)
		{
			SecureRandom random = new SecureRandom();
			byte[] id = new byte[8];
			byte[] reg = new byte[96];
			random.nextBytes(id);
			random.nextBytes(reg);
			int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
			token = Base64.encodeToString(id, flags) + ":APA91b" + Base64.encodeToString(reg, flags);
		}
		return token;
	}
}
