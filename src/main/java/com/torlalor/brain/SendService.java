package com.torlalor.brain;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

// every message is posted as JSON with the attributes topic and message, plus token and
// priority (high or normal) when a token is known; the response carries result.success
public class SendService extends JobIntentService {

    public static int connectivityState = -1;

    public static void scheduleFirebaseCheck(Context ctx) {
        Intent intent = new Intent(ctx, SendService.class);
        intent.setAction("ACTION_CHECK_FIREBASE");
        JobIntentService.enqueueWork(ctx, SendService.class, 8813, intent);
    }

    private void checkIncomingTopics() {
        if (!BrainUtils.isNetworkConnected(this))
            return;

        // get all connection ids
        Vector<String> numbers = BrainUtils.getConnectionIds(this, false);
        if (numbers == null || numbers.size() == 0)
            return;

        DatabaseReference firebase = FirebaseDatabase.getInstance().getReference();

        for (int i = 0; i < numbers.size(); i++) {
            String sid = numbers.elementAt(i);
            SharedPreferences prefs = getSharedPreferences(sid, Context.MODE_PRIVATE);
            if (prefs.getBoolean("deleted", false) ||
                prefs.getBoolean("connecting", false) ||
                prefs.getBoolean("accepting", false))
                continue; // treat as if doesn't exist

            // look at the incoming messages of every topic
            String topic = prefs.getString("topicRCV", "");
            if (topic == null || topic.isEmpty())
                continue; // no topic registered yet
            int dotIdx = topic.indexOf('.');
            if (dotIdx <= 0)
                continue;
            String topicSuffix = topic.substring(dotIdx + 1);

            String hash = BrainUtils.sha256Base64(sid);

            firebase.child("msg").child(hash).child(topicSuffix).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {

                }

                @Override
                public void onDataChange(DataSnapshot msg) {
                    if (msg == null)
                        return;

                    if (msg.hasChildren()) {
                        for (DataSnapshot sub : msg.getChildren()) {
                            if (!sub.exists())
                                continue;
                            Object value = sub.getValue();

                            if (value instanceof String) {
                                // it's an immediate payload
                                String payload = (String) value;
                                deliverIncomingPayload(payload);
                            }
                        }
                    }

                    // delete the messages that were read
                    for (DataSnapshot sub : msg.getChildren())
                        sub.getRef().setValue(null);
                }
            });
       }
    }

    public static void schedulePubkeyCheck(Context ctx) {
        Intent intent = new Intent(ctx, SendService.class);
        intent.setAction("ACTION_CHECK_PUBKEY");
        JobIntentService.enqueueWork(ctx, SendService.class, 8813, intent);
    }

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, SendService.class);
        intent.setAction("ACTION_SEND_PENDING");
        JobIntentService.enqueueWork(ctx, SendService.class, 8813, intent);
    }

    public static void scheduleUnsendAckCheck(Context ctx) {
        Intent intent = new Intent(ctx, SendService.class);
        intent.setAction("ACTION_CHECK_UNSENDACK");
        JobIntentService.enqueueWork(ctx, SendService.class, 8813, intent);
    }

    private void dispatchAction(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action == null)
            return;

        if (action.equals("ACTION_CHECK_UNSENDACK")) {
            // nothing to do
        } else if (action.equals("ACTION_SEND_PENDING")) {
            // send pending messages, as at start-up
            if (BrainUtils.isNetworkConnected(this))
                CommObj.SaveOutSMS.getInstance(this).sendPending(this, null, 0);
        } else if (action.equals("ACTION_CHECK_FIREBASE"))
            checkIncomingTopics();
        else if (action.equals("ACTION_CHECK_PUBKEY")) {
            updateConnectivityState();
            BrainUtils.refreshActivities(this);
        } else if (action.startsWith("ACTION_ACK_"))
            handleAckIntent(intent);
        else if (action.startsWith("ACTION_SMS_")) {
            /**
             * @flag 0x10: don't write to DB
             * @flag 0x20: retransmit even if already transmitted
             * @flag 0x40: notify the main activities instead of reporting a contact change
             * @flag 0x80: on failure retry after 2 minutes instead of 30 seconds
             */
            String dest_tel = intent.getStringExtra("telno");
            if (dest_tel == null || dest_tel.isEmpty())
                return;
            int nums[] = intent.getIntArrayExtra("numbers");
            if (nums == null) return;
            int cnt = nums.length;
            if (cnt <= 0) return;

            int flags = intent.getIntExtra("flags", 0);

            boolean notifyMain = (flags & 0x40) != 0;
            boolean writeToDb = (flags & 0x10) == 0;
            boolean forceRetransmit = (flags & 0x20) != 0;

            // collect the numbers that still have to be sent
            Vector<Integer> actual_numbers = new Vector<>();
            CommObj.SaveOutSMS outs = CommObj.SaveOutSMS.getInstance(this);

            for (int i = 0; i < cnt; i++) {
                int num = nums[i];
                if (forceRetransmit || outs.getSentState(num) < 0)
                    actual_numbers.add(num);
            }

            if (actual_numbers.isEmpty())
                ; // already sent
            else {
                cnt = actual_numbers.size();
                int start = 0;
                while (cnt > 0) {
                    int chunk = cnt > 10 ? 10 : cnt;
                    sendSmsChunk(actual_numbers, start, chunk, dest_tel, flags);
                    cnt -= chunk;
                    start += chunk;
                }
            }
            if (writeToDb) {
                for (int i = 0; i < nums.length; i++) {
                    int num = nums[i];
                    outs.setState(num, 0, this, false, true);
                }
            }
            outs.save(this);
            if (notifyMain)
                BrainUtils.notifyMainActivities(this, dest_tel);
            else
                BrainUtils.notifyContactChanged(this, dest_tel);
        }
    }

    private boolean sendHttpMessage(String topic, String msg, String token, boolean high) {
        if (!BrainUtils.isNetworkConnected(this))
            return false;
        HttpURLConnection urlConnection = null;
        boolean success = false;
        try {
            URL cf = new URL (System.getProperty("com.torlalor.brain.relay", "https://functions.example/SendMessage3"));

            urlConnection = (HttpURLConnection) cf.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);

            String json = token == null ?
                            "{\"data\":{\"topic\":\"" + topic + "\",\"message\":\"" + msg + "\"}}" :
                            "{\"data\":{\"topic\":\"" + topic + "\",\"message\":\"" + msg +
                            "\",\"token\":\"" + token + "\",\"priority\":\"" + (high ? "high" : "normal") + "\"}}";
            byte[] bytes = json.getBytes("UTF-8");

            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            os.write(bytes);
            os.flush();
            os.close();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder result = new StringBuilder();
                while (true) {
                    String line = in.readLine();
                    if (line == null)
                        break;
                    result.append(line);
                }
                in.close();
                cfResponse cfResp = new Gson().fromJson(result.toString(), cfResponse.class);
                if (cfResp != null && cfResp.result != null && cfResp.result.success)
                    success = true;
            }
        } catch (IOException | JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (urlConnection != null)
            urlConnection.disconnect();
        return success;
    }

    private boolean sendMessage(String topic, String msg, String token, boolean high, boolean ack) {
        if (ack && topic != null && !topic.isEmpty()) {
            int p = topic.indexOf('.');
            if (p > 0) {
                String sid = topic.substring(0, p);
                String topicSuffix = topic.substring(p + 1);
                CommObj.SaveOutSMS outs = CommObj.SaveOutSMS.getInstance(this);
                // only store the message in the database while not too far ahead
                int lower = outs.getLowerBound(sid);
                int upper = outs.getUpperBound(sid);
                if (upper <= lower + 50) {
                    String hash = BrainUtils.sha256Base64(sid);
                    String ts = "" + System.currentTimeMillis();
                    DatabaseReference firebase = FirebaseDatabase.getInstance().getReference();
                    firebase.child("msg").child(hash).child(topicSuffix).child(ts).setValue(msg);
                }
            }
        }

        return sendHttpMessage(topic, msg, token, high);
    }

    private void deliverIncomingPayload(String buf) {
        if (buf == null || buf.isEmpty())
            return;
        if (!buf.startsWith("APPID."))
            return; // unknown format
        // find the app id and check if the associated contact is still present and not deleted
        int idx = buf.indexOf(".SMS.");
        if (idx < 10)
            return; // incompatible format
        String appId = buf.substring(6, idx);
        Vector<String> numbers = BrainUtils.getConnectionIds(this, false);
        if (numbers == null || numbers.size() == 0)
            return;
        String sid = null;
        for (int i = 0; i < numbers.size(); i++) {
            String sid_ = numbers.elementAt(i);
            SharedPreferences prefs = getSharedPreferences(sid_, Context.MODE_PRIVATE);
            if (prefs.getBoolean("deleted", false) ||
                prefs.getBoolean("connecting", false) ||
                prefs.getBoolean("accepting", false))
                continue; // treat as if doesn't exist
            String id = prefs.getString("appId", "");
            if (id == null || id.isEmpty())
                continue;
            if (id.equals(appId)) {
                sid = sid_;
                break;
            }
        }
        if (sid == null || sid.isEmpty())
            return;
        buf = buf.substring(idx + 5);
        final byte[] binBuf = Base64.decode(buf, Base64.DEFAULT);
        final String payloadSid = sid;
        final String payloadAppId = appId;
        Handler h = new Handler(getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                IncomingSMS.handleSegmentedSms(SendService.this, binBuf, payloadSid, payloadAppId);
            }
        });
    }

    private class cfResponse {
        public cfResult result;
    }

    private class cfResult {
        public boolean success;
    }

    private void handleAckIntent(Intent intent) {
        String sid = intent.getStringExtra("telno");
        byte[] data = intent.getByteArrayExtra("data");

        int part = intent.getIntExtra("cmd2", 0);
        if (part == 1) // send the data as payload package
            sendSmsPayload(data, sid);
    }

    public static boolean sendAck(Context ctx, String sid, byte[] data, int cid, int part) {
        Intent intent = new Intent(ctx, SendService.class);
        intent.setAction("ACTION_ACK_" + System.currentTimeMillis());
        intent.putExtra("telno", sid);
        intent.putExtra("data", data);
        intent.putExtra("salt", cid);
        intent.putExtra("cmd2", part);

        JobIntentService.enqueueWork(ctx, SendService.class, 8813, intent);
        return true;
    }

    private void sendSmsPayload(byte data[], String sid) {
        byte buf[] = new byte[data.length + 3];
        buf[0] = 1; // packet type, followed by the 16-bit data length
        buf[1] = (byte)(data.length / 256);
        buf[2] = (byte)(data.length);
        System.arraycopy(data, 0, buf, 3, data.length);
        String base64 = Base64.encodeToString(buf, Base64.NO_PADDING | Base64.NO_WRAP);

        String payload = "APPID." + BrainUtils.getAppId(this);
        payload += ".SMS.";
        payload += base64;
        if (payload.isEmpty())
            return;

        // resolve real sid
        if (sid.startsWith("+")) {
            SharedPreferences prefs = getSharedPreferences(sid, Context.MODE_PRIVATE);
            sid = prefs.getString("sid", "");
        }
        if (!sid.isEmpty()) {
            SharedPreferences con_prefs = getSharedPreferences(sid, Context.MODE_PRIVATE);
            String topic = con_prefs.getString("topicSND", "");
            String fcmToken = con_prefs.getString("fcmToken", null);
            if (!topic.isEmpty()) {
                if (sendMessage(topic, payload, fcmToken, false, false))
                    CommandSender.markUpdated(SendService.this);
            }
        }
    }

    public static boolean queueSms(Context ctx, String sid, int nums[], int flags) {
        Intent intent = new Intent(ctx, SendService.class);
        intent.setAction("ACTION_SMS_" + System.currentTimeMillis());
        intent.putExtra("numbers", nums);
        intent.putExtra("telno", sid);
        intent.putExtra("flags", flags);

        JobIntentService.enqueueWork(ctx, SendService.class, 8813, intent);
        return true;
    }

    // sends the given range of queued messages as one payload
    private void sendSmsChunk(Vector<Integer> nums, int start, int cnt, String dest_tel,
                              int flags) {
        CommObj.SaveOutSMS outs = CommObj.SaveOutSMS.getInstance(this);

        Vector<byte[]> data = new Vector<>();
        // determine byte array size
        int length = 1;
        for (int i = start; i < start + cnt; i++) {
            int num = nums.elementAt(i);
            byte message[] = outs.getMessageData(num);
            if (message == null)
                continue;
            length += 2 + message.length;
            data.add(message);
        }

        byte[] buf = new byte[length];
        buf[0] = (byte)data.size();
        int idx = 1;
        for (int i = 0; i < data.size(); i++) {
            byte[] bytes = data.elementAt(i);
            int len = bytes.length;
            buf[idx++] = (byte)(len / 256);
            buf[idx++] = (byte)len;
            System.arraycopy(bytes, 0, buf, idx, len);
            idx += len;
        }

        String base64 = Base64.encodeToString(buf, Base64.NO_PADDING | Base64.NO_WRAP);

        String payload = "APPID." + BrainUtils.getAppId(this);
        payload += ".SMS.";
        payload += base64;
        if (payload.isEmpty())
            return;

        boolean success = false;
        // resolve real sid
        String sid = dest_tel;
        if (dest_tel.startsWith("+")) {
            SharedPreferences prefs = getSharedPreferences(dest_tel, Context.MODE_PRIVATE);
            sid = prefs.getString("sid", "");
        }
        if (!sid.isEmpty() && sid.startsWith("~")) {
            SharedPreferences con_prefs = getSharedPreferences(sid, Context.MODE_PRIVATE);
            String topic = con_prefs.getString("topicSND", "");
            String fcmToken = con_prefs.getString("fcmToken", null);
            if (!topic.isEmpty()) {
                success = sendMessage(topic, payload, fcmToken, (flags & 0x200) != 0,
                        (flags & 0x400) != 0);
                if (success)
                    CommandSender.markUpdated(SendService.this);
                else {
                    boolean repeat = (flags & 0x80) != 0;
                    long interval = repeat ? 120000 : 30000;
                    if (!BrainUtils.isNetworkConnected(this))
                        AlarmToDo.schedule(this, 120000, "ACTION_CHECK_CONNECTIVITY", "repeat");
                    else
                        AlarmToDo.schedule(this, interval, "ACTION_RESEND_" + sid, "0");
                }
            }
        }

        for (int i = start; i < start + cnt; i++) {
            int num = nums.elementAt(i);
            if ((flags & 0x08) != 0)
                outs.removeSms(num, null);
            else if ((flags & 0x100) == 0)
                outs.markSent(null, num, success);
        }
    }

    private void updateConnectivityState() {
        int conn = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (conn != ConnectionResult.SUCCESS) {
            if (connectivityState != 1) {
                connectivityState = 1;
                BrainUtils.refreshActivities(this);
            }
        } else {
            if (connectivityState != 0) {
                connectivityState = 0;
                BrainUtils.refreshActivities(this);
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        dispatchAction(intent);
    }
}
