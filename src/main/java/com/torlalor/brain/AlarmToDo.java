package com.torlalor.brain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

// delayed one-shot jobs, one pending per action: a new schedule of the same action replaces the pending one
class AlarmToDo {

    private static Handler handler = null;

    static synchronized void schedule(Context ctx, long delayMs, String action, final String extra) {

        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        final Context context = ctx.getApplicationContext();
        final String token = action.intern(); // the action is the token of its pending job
        handler.removeCallbacksAndMessages(token);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                fire(context, token, extra);
            }
        }, token, SystemClock.uptimeMillis() + delayMs);
    }

    private static void fire(Context ctx, String action, String extra) {

        if (action.equals(ListOfLists.ACTION_SAVE))
            ListOfLists.save(ctx, ListOfLists.getInstance(ctx), false); // saves only when changed
        else if (action.equals("ACTION_GET_TIME"))
            TimeService.requestTimeSync(ctx);
        else if (action.equals("ACTION_CHECK_CONNECTIVITY")) {
            if (BrainUtils.isNetworkConnected(ctx))
                CommObj.SaveOutSMS.getInstance(ctx).sendPending(ctx, null, 0);
            else if ("repeat".equals(extra))
                schedule(ctx, 120000, action, extra);
        } else if (action.startsWith("ACTION_RESEND_")) {
            // send the connection's pending messages again; if that fails too, retry after 2 minutes
            String sid = action.substring("ACTION_RESEND_".length());
            CommObj.SaveOutSMS.getInstance(ctx).sendPending(ctx, sid, 0x80);
        }
    }
}
