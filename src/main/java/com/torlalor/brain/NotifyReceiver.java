package com.torlalor.brain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class NotifyReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        if ( intent == null )
            return;
        String action = intent.getAction();
        if ( action == null )
            return;

        if ( action.startsWith("com.torlalor.brain.notify.delete.") )
        {
            int id = intent.getIntExtra("id",0);
            String secret = Integer.toHexString(id).toLowerCase();
            while ( secret.length() < 8 )
                secret = "0"+secret;

            SharedPreferences settings = ctx.getSharedPreferences(secret, Context.MODE_PRIVATE);
            settings.getString("notify_ids","");
            settings.getString("notify_done_ids","");

            SharedPreferences.Editor edit = settings.edit();

            edit.putString("notify_ids","");
            edit.putString("notify_done_ids","");

            edit.apply();
        }
    }
}
