package com.torlalor.brain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class TimeChangedListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED)) {
            SharedPreferences prefs = BrainUtils.getAppPrefs(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("lastGetTime", 0);
            edit.putLong("lastTimeCorrection", 0);
            edit.putLong("diffTimeCorrection", 0);
            edit.apply();
            AlarmToDo.schedule(context, 2000, "ACTION_GET_TIME", null);
        }
    }
}
