package com.torlalor.brain;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.Vector;

// makes and accepts connections, keeps this install's FCM token and the topic subscriptions.
// A connection id (sid) is "~" + 8 chars [a-z0-9], the same on both sides. Each side sends to its topicSND and
// receives on its topicRCV (sid + ".a" or ".b"): the initiator receives on ".a", the acceptor on ".b".
class GcmRegistrationService {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    static void startNewConnection(final Context ctx, String name) {

        int avail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
        if (avail != ConnectionResult.SUCCESS) {
            notifySendCode("NO_GOOGLE_" + avail);
            return;
        }

        // a new connection id, not used yet
        SecureRandom random = new SecureRandom();
        String id;
        do {
            StringBuilder code = new StringBuilder("~");
            for (int i = 0; i < 8; i++)
                code.append(CHARS.charAt(random.nextInt(CHARS.length())));
            id = code.toString();
        } while (!ctx.getSharedPreferences(id, Context.MODE_PRIVATE).getAll().isEmpty());
        final String sid = id;

        ctx.getSharedPreferences(sid, Context.MODE_PRIVATE).edit()
                .putString("connection_name", name)
                .putBoolean("connecting", true)
                .putString("topicRCV", sid + ".a")
                .putString("topicSND", sid + ".b")
                .commit();
        register(ctx, sid);

        FirebaseMessaging.getInstance().subscribeToTopic(sid + ".a").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                notifySendCode(task.isSuccessful() ? sid : "SUBSCRIBE");
            }
        });
    }

    static void startAcceptConnection(final Context ctx, final String sid, String name) {

        int avail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
        if (avail != ConnectionResult.SUCCESS) {
            notifyConnectionError("NO_GOOGLE_" + avail);
            return;
        }

        // the mirror of the initiator's topics
        ctx.getSharedPreferences(sid, Context.MODE_PRIVATE).edit()
                .putString("connection_name", name)
                .putBoolean("accepting", true)
                .putString("topicRCV", sid + ".b")
                .putString("topicSND", sid + ".a")
                .commit();
        register(ctx, sid);

        FirebaseMessaging.getInstance().subscribeToTopic(sid + ".b").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                    notifyConnectionError("SUBSCRIBE");
                    return;
                }
                // starts the handshake, IncomingCommandHandler.handleGcmInit continues it
                new CommandSender(ctx).sendGcmInit(sid, 0);
                notifyConnectionError("");
            }
        });
    }

    static void requestTokenRefresh(final Context ctx) {

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult().getToken();
                    BrainUtils.getAppPrefs(ctx).edit().putString("fcmToken", token).apply();
                }
            }
        });
    }

    static void subscribeAll(Context ctx, boolean force) {

        Vector<String> sids = BrainUtils.getConnectionIds(ctx, false);
        if (sids == null)
            return;
        for (String sid : sids) {
            SharedPreferences prefs = ctx.getSharedPreferences(sid, Context.MODE_PRIVATE);
            String topic = prefs.getString("topicRCV", "");
            if (topic.isEmpty())
                continue;
            if (prefs.getBoolean("deleted", false))
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            else
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    static void startUnsubscribe(Context ctx, String sid) {

        String topic = ctx.getSharedPreferences(sid, Context.MODE_PRIVATE).getString("topicRCV", "");
        if (!topic.isEmpty())
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    // adds the connection id to the registry that BrainUtils.getConnectionIds reads
    private static void register(Context ctx, String sid) {

        SharedPreferences prefs = BrainUtils.getAppPrefs(ctx);
        String ids = prefs.getString("connections", "");
        for (String id : ids.split(","))
            if (id.equals(sid))
                return;
        prefs.edit().putString("connections", ids.isEmpty() ? sid : ids + "," + sid).commit();
    }

    private static void notifySendCode(String code) {

        PrefsConnsActivity act = PrefsConnsActivity.current;
        if (act != null) {
            act.notifySendCode(code);
            act.refreshConnections();
        }
    }

    private static void notifyConnectionError(String text) {

        PrefsConnsActivity act = PrefsConnsActivity.current;
        if (act != null) {
            act.notifyConnectionError(text);
            act.refreshConnections();
        }
    }
}
