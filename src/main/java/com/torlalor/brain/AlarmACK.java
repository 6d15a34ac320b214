package com.torlalor.brain;

import android.content.Context;

// acknowledges the received sequenced messages of a connection
class AlarmACK {

    static void sendAck(Context ctx, String sid, int ackSeq, int ackIndex, boolean notifyChange) {

        // isInfo: the ACK goes out with part 1, the only one SendService sends
        new CommandSender(ctx).sendAck(sid, ackSeq, ackIndex, true);
        if (notifyChange)
            BrainUtils.notifyContactChanged(ctx, sid);
    }
}
