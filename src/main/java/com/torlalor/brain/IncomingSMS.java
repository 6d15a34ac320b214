package com.torlalor.brain;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;

// takes apart what SendService and CommandSender build: a container
//   [n] then n times [length high][length low][packet]
// of packets, each with the 8-byte header of CommandSender.splitPackets
//   [kind 0][kind 1][seq high][seq low][cid high][cid low][index][last index] data...
// and hands each whole message ([code][part][payload]) to IncomingCommandHandler.processMessage
class IncomingSMS {

    // unsequenced messages of several packets being joined, by connection, kind and cid
    private static final HashMap<String, CommObj.MergeSMS> joining = new HashMap<>();

    static void handleSegmentedSms(Context ctx, byte[] buf, String sid, String appId) {

        if (buf == null || buf.length < 1)
            return;
        IncomingCommandHandler handler = new IncomingCommandHandler(ctx);
        CommObj.CollectSMS cs = null;
        boolean processed = false;
        boolean received = false;
        int packets = 0;
        int messages = 0;

        int n = buf[0] & 0xff;
        int pos = 1;
        for (int i = 0; i < n && pos + 2 <= buf.length; i++) {
            int len = ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
            pos += 2;
            if (len < 8 || pos + len > buf.length)
                break;
            byte[] packet = Arrays.copyOfRange(buf, pos, pos + len);
            pos += len;
            packets++;

            int kind0 = packet[0] & 0xff;
            int kind1 = packet[1] & 0xff;
            int seq = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
            int cid = ((packet[4] & 0xff) << 8) | (packet[5] & 0xff);
            int idx = packet[6] & 0xff;
            int last = packet[7] & 0xff;

            if (kind0 == 165 && kind1 == 237) {
                // sequenced: kept in order and without duplicates, acknowledged
                if (cs == null)
                    cs = loadCollect(ctx, sid);
                int s = cs.adjustSeq(seq);
                if (s < cs.seq)
                    continue; // already handed on, only acknowledge again
                CommObj.MergeSMS m = cs.mapsms.get(s);
                if (m == null) {
                    m = new CommObj.MergeSMS();
                    cs.mapsms.put(s, m);
                }
                while (m.vecdata.size() <= last)
                    m.vecdata.add(null);
                if (idx < m.vecdata.size())
                    m.vecdata.set(idx, packet);

                while ((m = cs.mapsms.get(cs.seq)) != null && m.vecdata.size() > 0 && m.isComplete()) {
                    cs.mapsms.remove(cs.seq);
                    cs.seq++;
                    handler.processMessage(sid, m.join(), true, appId);
                    processed = true;
                    messages++;
                }
                received = true;
            } else if ((kind0 == 71 && kind1 == 188) || (kind0 == 222 && kind1 == 173) || (kind0 == 115 && kind1 == 193)) {
                // unsequenced (hello / init, ping, ack): handed on at once
                byte[] data;
                if (last == 0)
                    data = Arrays.copyOfRange(packet, 8, len);
                else {
                    String key = sid + "." + kind0 + "." + cid;
                    CommObj.MergeSMS m = joining.get(key);
                    if (m == null || m.vecdata.size() != last + 1) {
                        m = new CommObj.MergeSMS();
                        for (int k = 0; k <= last; k++)
                            m.vecdata.add(null);
                        joining.put(key, m);
                    }
                    m.vecdata.set(idx, packet);
                    if (!m.isComplete())
                        continue;
                    joining.remove(key);
                    data = m.join();
                }
                handler.processMessage(sid, data, true, appId);
                received = true;
                messages++;
            }
        }

        if (cs != null) {
            saveCollect(ctx, sid, cs);
            cs.sendAck(ctx, sid, processed);
        }
        // statistics of the connection (BrainUtils.getReceivedCount / getReceivedPacketCount)
        SharedPreferences prefs = ctx.getSharedPreferences(sid, Context.MODE_PRIVATE);
        prefs.edit()
                .putInt("stat_received", prefs.getInt("stat_received", 0) + messages)
                .putInt("stat_received_packets", prefs.getInt("stat_received_packets", 0) + packets)
                .apply();
        if (received)
            IncomingCommandHandler.initialize(ctx);
    }

    // the reassembly state of a connection lives in its preferences
    private static CommObj.CollectSMS loadCollect(Context ctx, String sid) {

        String json = ctx.getSharedPreferences(sid, Context.MODE_PRIVATE).getString("CollectSMS", "");
        CommObj.CollectSMS cs = null;
        if (json.length() > 0)
            cs = new Gson().fromJson(json, CommObj.CollectSMS.class);
        return cs != null ? cs : new CommObj.CollectSMS();
    }

    private static void saveCollect(Context ctx, String sid, CommObj.CollectSMS cs) {

        SharedPreferences prefs = ctx.getSharedPreferences(sid, Context.MODE_PRIVATE);
        prefs.edit().putString("CollectSMS", new Gson().toJson(cs)).apply();
    }
}
