package com.torlalor.brain;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;

public class StateService extends JobIntentService {

    private void dispatchAction(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action == null)
            return;

        if (action.equals("ACTION_STARTUP"))
            runStartup(intent.getIntExtra("command", -1));
    }

    private void runStartup(int cmd) {
        boolean first = BrainUtils.convertContacts(this);
        if (BrainUtils.isNetworkConnected(this)) {
            SendService.schedulePubkeyCheck(this);
            GcmRegistrationService.requestTokenRefresh(this);
            if (cmd < 0 || first)
                GcmRegistrationService.subscribeAll(this, true);
            AlarmToDo.schedule(this, 2000, "ACTION_GET_TIME", null);
            // send pending messages now
            CommObj.SaveOutSMS outs = CommObj.SaveOutSMS.getInstance(this);
            if (outs != null)
                outs.sendPending(this, null, 0);
        }
    }

    public static void sendStartupCommand(Context ctx, int command) {
        Intent intent = new Intent(ctx, TimeService.class);
        intent.setAction("ACTION_STARTUP");
        intent.putExtra("command", command);

        JobIntentService.enqueueWork(ctx, StateService.class, 8899, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        dispatchAction(intent);
    }
}
