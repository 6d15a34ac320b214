// Stand-in for the Firebase function SendMessage3 with the FCM delivery behind it (not served here).
// A small HTTP server on 127.0.0.1 that takes SendService's POST
//   {"data":{"topic":T,"message":M[,"token":K,"priority":"high"|"normal"]}}
// answers like the function ({"result":{"success":true}}) and queues the message: for the token K when one is
// given (the message then carries its topic as "TOPIC.<T>.M", the form FirebaseMsgSvc reads from a direct message),
// else for the topic "/topics/T". deliver() plays FCM for this install.
//
// How a test uses it:
//   System.setProperty("com.torlalor.brain.relay", MessageRelay.start());   // SendService posts here
//   ... the app sends (run SendService's work) ...
//   Thread t = MessageRelay.deliver(context);   // hands off on a background thread and returns at once
//   while (t.isAlive()) { shadowOf(Looper.getMainLooper()).idle(); t.join(10); }   // FirebaseMsgSvc waits on the main looper
//   shadowOf(Looper.getMainLooper()).idle();
// MessageRelay.fail = true makes every POST fail with HTTP 500 (to show resending); pending() lists what is queued,
// clear() empties the queue, stop() ends the server.
package com.torlalor.brain.server;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torlalor.brain.FirebaseMsgSvc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageRelay {

    // the "from" of a message sent straight to a token (FCM gives the sender id there)
    public static final String SENDER = "relay";

    public static volatile boolean fail = false;

    private static HttpServer server;
    private static String url;
    // queued messages in arrival order: {target ("/topics/T" or a token), message}
    private static final List<String[]> queue = new ArrayList<>();

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/SendMessage3", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    receive(exchange);
                }
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/SendMessage3";
        }
        return url;
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
        url = null;
    }

    private static void receive(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            body.write(buf, 0, n);

        byte[] answer = new byte[0];
        int status = 500;
        if (!fail && "POST".equals(exchange.getRequestMethod())) {
            Map<?, ?> root = new Gson().fromJson(body.toString("UTF-8"), Map.class);
            Map<?, ?> data = root == null ? null : (Map<?, ?>) root.get("data");
            String topic = data == null ? null : (String) data.get("topic");
            String message = data == null ? null : (String) data.get("message");
            String token = data == null ? null : (String) data.get("token");
            if (topic != null && message != null) {
                synchronized (queue) {
                    if (token != null)
                        queue.add(new String[]{token, "TOPIC." + topic + "." + message});
                    else
                        queue.add(new String[]{"/topics/" + topic, message});
                }
                status = 200;
                answer = "{\"result\":{\"success\":true}}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
        }
        exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    // the queued messages, each {target, message}
    public static List<String[]> pending() {
        synchronized (queue) {
            return new ArrayList<>(queue);
        }
    }

    public static void clear() {
        synchronized (queue) {
            queue.clear();
        }
    }

    // Plays FCM: hands this install the queued messages of its subscribed topics and of its token, in the order
    // they arrived, through FirebaseMsgSvc.onMessageReceived on a background thread (started and returned at once;
    // the caller idles the main looper until it ends).
    public static Thread deliver(Context ctx) {
        final Set<String> topics = new HashSet<>(FirebaseMessaging.getInstance().getTopics());
        final FirebaseMsgSvc svc = new FirebaseMsgSvc();
        try {
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(svc, ctx.getApplicationContext());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String token;
                try {
                    token = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
                } catch (Exception e) {
                    token = null;
                }
                List<String[]> mine = new ArrayList<>();
                synchronized (queue) {
                    for (Iterator<String[]> it = queue.iterator(); it.hasNext(); ) {
                        String[] m = it.next();
                        boolean toTopic = m[0].startsWith("/topics/") && topics.contains(m[0].substring(8));
                        if (toTopic || m[0].equals(token)) {
                            mine.add(m);
                            it.remove();
                        }
                    }
                }
                for (String[] m : mine) {
                    Map<String, String> data = new HashMap<>();
                    data.put("message", m[1]);
                    svc.onMessageReceived(new RemoteMessage(m[0].startsWith("/topics/") ? m[0] : SENDER, data));
                }
            }
        });
        thread.start();
        return thread;
    }
}
