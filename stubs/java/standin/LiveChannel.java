/*
 * Answers Pusher's connect, ping, subscribe and unsubscribe messages from memory and sends each
 * room's events to the sockets on its private-room channel. It differs from the hosted Pusher
 * service in two ways. Only private- channels are checked against a signature, so a presence-
 * channel is joined with no auth and no member data, where Pusher refuses it. Client events sent
 * by a socket are dropped without an answer.
 */
package standin;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the live channel service, not the product's code: a WebSocket server that speaks
 * the Pusher channel protocol the way pusher-java-client uses it (connection, subscription to a
 * private channel signed by pusher/auth, ping and pong) and sends each room's events to the
 * sockets subscribed to private-room-&lt;id&gt;.
 */
public class LiveChannel extends WebSocketServer implements StoreState.Events {

    private final String key;
    private final String secret;
    private final AtomicInteger nextSocket = new AtomicInteger(1);
    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public LiveChannel(InetSocketAddress address, JSONObject pusher) throws JSONException {
        super(address);
        this.key = pusher.getString("key");
        this.secret = pusher.getString("secret");
        setReuseAddr(true);
    }

    void awaitStart() throws InterruptedException {
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/app/" + key)) {
            socket.close(4001, "Unknown app key");
            return;
        }
        String socketId = nextSocket.getAndIncrement() + "." + System.identityHashCode(socket);
        socketIds.put(socket, socketId);
        send(socket, "pusher:connection_established", null,
                "{\"socket_id\":\"" + socketId + "\",\"activity_timeout\":120}");
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        try {
            JSONObject json = new JSONObject(message);
            Object raw = json.opt("data");
            JSONObject data = raw instanceof JSONObject ? (JSONObject) raw
                    : raw instanceof String && !((String) raw).isEmpty() ? new JSONObject((String) raw) : new JSONObject();
            String channel = data.optString("channel");
            switch (json.optString("event")) {
                case "pusher:ping":
                    send(socket, "pusher:pong", null, "{}");
                    break;
                case "pusher:subscribe":
                    String expected = key + ":" + StoreState.sign(secret, socketIds.get(socket), channel);
                    if (channel.startsWith("private-") && !expected.equals(data.optString("auth"))) {
                        send(socket, "pusher:error", null, "{\"code\":4009,\"message\":\"Invalid signature\"}");
                        return;
                    }
                    channels.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(socket);
                    send(socket, "pusher_internal:subscription_succeeded", channel, "{}");
                    break;
                case "pusher:unsubscribe":
                    channels.getOrDefault(channel, Set.of()).remove(socket);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            send(socket, "pusher:error", null, "{\"code\":4200,\"message\":\"Bad message\"}");
        }
    }

    @Override
    public void publish(String roomId, String event, JSONObject data) {
        String channel = "private-room-" + roomId;
        for (WebSocket socket : channels.getOrDefault(channel, Set.of())) {
            send(socket, event, channel, data.toString());
        }
    }

    /** Sockets subscribed to a channel, for a look from outside. */
    public int subscribers(String channel) {
        return channels.getOrDefault(channel, Set.of()).size();
    }

    private static void send(WebSocket socket, String event, String channel, String data) {
        try {
            JSONObject message = new JSONObject().put("event", event).put("data", data);
            if (channel != null) message.put("channel", channel);
            if (socket.isOpen()) socket.send(message.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        socketIds.remove(socket);
        for (Set<WebSocket> sockets : channels.values()) sockets.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket == null) started.countDown();
    }
}
