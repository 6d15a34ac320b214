package com.torlalor.brain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

// refreshes the toolbar icon when the "recently synced" state (30 s after the last send or receive) runs out
class AlarmUpdateIcon {

    private static final Object TOKEN = new Object();
    private static Handler handler = null;

    static void update(Context ctx) {

        BrainUtils.refreshActivities(ctx);
        schedule(ctx);
    }

    static synchronized void schedule(Context ctx) {

        long last = Math.max(CommandSender.lastSyncTime, IncomingCommandHandler.lastUpdateTime);
        long delay = last + 30000 + 1 - System.currentTimeMillis(); // just past the 30 s
        if (delay <= 0)
            return;
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        final Context context = ctx.getApplicationContext();
        handler.removeCallbacksAndMessages(TOKEN);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                BrainUtils.refreshActivities(context);
            }
        }, TOKEN, SystemClock.uptimeMillis() + delay);
    }
}
