/*
 * On a broadcast whose action starts with the notify-delete prefix, clears the notify_ids and
 * notify_done_ids strings in the preferences file named after the id extra.
 */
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
            // The id becomes an eight-digit lowercase hex name, e.g. 255 gives 000000ff, matching
            // the hex settings ids that ListOfLists parses.
            String settingsId = Integer.toHexString(id).toLowerCase();
            while ( settingsId.length() < 8 )
                settingsId = "0"+settingsId;

            SharedPreferences settings = ctx.getSharedPreferences(settingsId, Context.MODE_PRIVATE);

            SharedPreferences.Editor edit = settings.edit();

            edit.putString("notify_ids","");
            edit.putString("notify_done_ids","");

            edit.apply();
        }
    }
}
