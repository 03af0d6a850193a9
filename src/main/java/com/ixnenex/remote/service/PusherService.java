/*
 * Keeps one realtime Pusher client subscribed to a room's private channel and turns its events
 * into local broadcasts for the rest of the app. connect and forceReconnect reset the retry state
 * and call doConnect, which replaces any old client, authorizes with the stored bearer token,
 * subscribes and binds each event. State changes and errors are posted to a main-looper handler,
 * where an unexpected drop calls scheduleReconnect with a doubling delay and a capped attempt
 * count. disconnect sets the manual flag that stops every retry path, and cleanup also empties the
 * handler's queue.
 */
package com.ixnenex.remote.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.util.Constants;
import com.ixnenex.remote.util.TokenManager;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class PusherService {
    private static final String TAG = "PusherService";

    /**
     * Application context, so broadcasts and token lookups never hold on to the caller's own
     * context.
     */
    private final Context context;
    /**
     * Current client; the listeners compare against it to ignore replaced clients. Null after
     * disconnect.
     */
    private Pusher pusher;
    /**
     * Channel of the current client; bindEvent binds nothing while it is null.
     */
    private Channel roomChannel;
    
    // Reconnection state
    private final Handler reconnectHandler;
    /**
     * The one pending retry, if any; cancelReconnect removes it from the handler before a new one
     * is posted.
     */
    private Runnable reconnectRunnable;
    private String currentRoomId;
    /**
     * Retries scheduled since the last connect, forceReconnect or CONNECTED state, compared
     * against the max attempts constant.
     */
    private int reconnectAttempts = 0;
    /**
     * Wait before the next scheduled retry; doubled after each retry that actually runs doConnect,
     * and capped at the max delay constant.
     */
    private long currentReconnectDelay = Constants.PUSHER_INITIAL_RECONNECT_DELAY_MS;
    /**
     * Set only by disconnect; while it is true no retry is scheduled or run.
     */
    private boolean isManuallyDisconnected = false;
    /**
     * Atomic because isConnected() may be read from any thread.
     */
    private final AtomicBoolean isConnectedFlag = new AtomicBoolean(false);

    public PusherService(Context context) {
        this.context = context.getApplicationContext();
        // Posted work runs on the main thread, so the state handling, error handling and retries
        // below all change these fields there.
        this.reconnectHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts a fresh session for a room: drops any pending retry, clears the manual flag, resets
     * attempts and delay, then connects at once.
     */
    public void connect(String roomId) {
        // Cancel any pending reconnection
        cancelReconnect();
        
        this.currentRoomId = roomId;
        this.isManuallyDisconnected = false;
        this.reconnectAttempts = 0;
        this.currentReconnectDelay = Constants.PUSHER_INITIAL_RECONNECT_DELAY_MS;
        
        doConnect(roomId);
    }
    
    /**
     * Builds and starts a new client for the room, replacing the current one; called by connect,
     * forceReconnect and the retry runnable. Any exception during setup is logged and, unless
     * manually disconnected, leads to a scheduled retry.
     */
    private void doConnect(String roomId) {
        try {
            // Disconnect existing connection if any
            if (pusher != null) {
                // The old client is disconnected and forgotten before the new one is built, so its
                // later callbacks fail the pusher == client check.
                pusher.disconnect();
                pusher = null;
                roomChannel = null;
            }
            
            // Setup Authorizer
            String baseUrl = ApiClient.getBaseUrl();
            HttpAuthorizer authorizer = new HttpAuthorizer(baseUrl + "pusher/auth");
            // The token is read on every doConnect, so a new token reaches the auth endpoint only
            // on the next connect or retry; with no token the request has no Authorization header.
            String token = TokenManager.getAccessToken(context);
            if (token != null) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                authorizer.setHeaders(headers);
            }

            PusherOptions options = new PusherOptions()
                    .setCluster("ap3")
                    .setAuthorizer(authorizer);
            // The system properties remote.pusher.host and remote.pusher.port point the socket at
            // another server.
            String host = System.getProperty("remote.pusher.host");
            if (host != null) {
                // Integer.getInteger falls back to 80 when the port property is unset or not a
                // number, and TLS is off for this host.
                options.setHost(host).setWsPort(Integer.getInteger("remote.pusher.port", 80)).setUseTLS(false);
            }

            Pusher client = new Pusher("YOUR_PUSHER_APP_KEY", options);
            // Assigned before connecting so the listener's identity checks already see this client
            // as current.
            pusher = client;

            // Connection callbacks are handled on the main thread, like connect, disconnect and
            // the retries, and only while this connection is the current one: the close of a
            // replaced connection must not schedule a retry that tears down its successor.
            pusher.connect(new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange change) {
                    // Read on the library's thread; only the posted block touches service state.
                    ConnectionState newState = change.getCurrentState();
                    Log.d(TAG, "Pusher state changed to: " + newState);
                    
                    reconnectHandler.post(() -> {
                        if (pusher != client) return;
                        if (newState == ConnectionState.CONNECTED) {
                            isConnectedFlag.set(true);
                            // A successful connection restores the full retry budget and the
                            // initial delay.
                            reconnectAttempts = 0;
                            currentReconnectDelay = Constants.PUSHER_INITIAL_RECONNECT_DELAY_MS;
                            Log.i(TAG, "Pusher connected for room: " + roomId);
                        } else if (newState == ConnectionState.DISCONNECTED) {
                            isConnectedFlag.set(false);
                            // A drop that follows disconnect() is expected and must not start a
                            // retry.
                            if (!isManuallyDisconnected) {
                                Log.w(TAG, "Pusher disconnected, scheduling reconnection...");
                                scheduleReconnect();
                            }
                        }
                    });
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    Log.e(TAG, "Pusher error: " + message + " (code: " + code + ")", e);
                    reconnectHandler.post(() -> {
                        // Errors also retry; if a DISCONNECTED change arrives too, the second
                        // scheduleReconnect replaces the first and uses up another attempt.
                        if (pusher == client && !isManuallyDisconnected) {
                            scheduleReconnect();
                        }
                    });
                }
            }, ConnectionState.ALL);

            // The private- prefix makes the library authorize the subscription through the
            // HttpAuthorizer built above.
            String channelName = "private-room-" + roomId;
            roomChannel = pusher.subscribePrivate(channelName);

            // Bind events
            bindEvent("song-added", "com.ixnenex.remote.SONG_ADDED");
            bindEvent("song-removed", "com.ixnenex.remote.SONG_REMOVED");
            bindEvent("song-ended", "com.ixnenex.remote.SONG_ENDED");
            bindEvent("queue-reordered", "com.ixnenex.remote.QUEUE_REORDERED");
            bindEvent("player-state-changed", "com.ixnenex.remote.PLAYER_STATE");
            bindEvent("language-changed", "com.ixnenex.remote.LANGUAGE_CHANGED");
            bindEvent("notification", "com.ixnenex.remote.NOTIFICATION");
            bindEvent("order-status-changed", "com.ixnenex.remote.ORDER_STATUS");
            bindEvent("time-warning", "com.ixnenex.remote.TIME_WARNING");
            bindEvent("room-session-ended", "com.ixnenex.remote.SESSION_ENDED");
            
            // Special handling for extension-result with boolean data
            roomChannel.bind("extension-result", new RoomEventListener() {
                @Override
                public void onEvent(PusherEvent event) {
                    try {
                        JSONObject data = new JSONObject(event.getData());
                        Intent intent = new Intent("com.ixnenex.remote.EXTENSION_RESULT");
                        
                        // Add extension-specific fields with proper types
                        intent.putExtra("approved", data.optBoolean("approved", false));
                        intent.putExtra("added_minutes", data.optInt("added_minutes", 0));
                        intent.putExtra("message", data.optString("message", ""));
                        
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (Exception e) {
                        // Malformed data is logged and no broadcast is sent.
                        Log.e(TAG, "extension-result parse error", e);
                    }
                }
            });

            Log.i(TAG, "Pusher connection initiated for room: " + roomId);
        } catch (Exception e) {
            // Reached when setup throws, for example from the subscription; pusher may already
            // hold the new client, so its callbacks still count.
            Log.e(TAG, "Failed to connect Pusher", e);
            if (!isManuallyDisconnected) {
                scheduleReconnect();
            }
        }
    }
    
    /**
     * Posts one delayed retry unless manually disconnected or out of attempts; running out stops
     * retries until connect, forceReconnect or a CONNECTED state resets the count. Each call
     * replaces any pending retry and counts as an attempt.
     */
    private void scheduleReconnect() {
        if (isManuallyDisconnected) {
            Log.d(TAG, "Skipping reconnection - manually disconnected");
            return;
        }
        
        // Max reconnection attempts
        if (reconnectAttempts >= Constants.PUSHER_MAX_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "Max reconnection attempts reached (20), giving up");
            return;
        }
        
        cancelReconnect();
        reconnectAttempts++;
        
        Log.i(TAG, "Scheduling Pusher reconnection attempt " + reconnectAttempts + 
              " in " + currentReconnectDelay + "ms");
        
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked again at run time against the manual flag and the room.
                if (!isManuallyDisconnected && currentRoomId != null) {
                    // Check if auth token is available
                    String token = TokenManager.getAccessToken(context);
                    // Without a token this attempt ends here and this path posts no further retry.
                    if (token != null && !token.isEmpty()) {
                        Log.i(TAG, "Attempting Pusher reconnection...");
                        // If doConnect fails at once, the retry it schedules uses the delay from
                        // before doubling; retries scheduled by later callbacks see the doubled
                        // value, so with a start of d the waits run d, 2d, 4d.
                        doConnect(currentRoomId);
                        
                        // Exponential backoff: 1s, 2s, 4s, 8s, 16s, 30s (max)
                        currentReconnectDelay = Math.min(currentReconnectDelay * 2, Constants.PUSHER_MAX_RECONNECT_DELAY_MS);
                    } else {
                        Log.w(TAG, "No auth token, cannot reconnect Pusher");
                    }
                } else {
                    Log.d(TAG, "Skipping reconnection - disconnected or no room");
                }
            }
        };
        
        // The delay is read when posting, so a later doubling affects only the next scheduled
        // retry.
        reconnectHandler.postDelayed(reconnectRunnable, currentReconnectDelay);
    }
    
    /**
     * Removes only the tracked retry; state-change blocks already posted stay queued.
     */
    private void cancelReconnect() {
        if (reconnectRunnable != null) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
    }

    /**
     * A private channel takes only PrivateChannelEventListener bindings. Subscription results go
     * to the listener given at subscription, never to these, so they are left empty.
     */
    private abstract static class RoomEventListener implements PrivateChannelEventListener {
        @Override
        public void onSubscriptionSucceeded(String channelName) {}

        @Override
        public void onAuthenticationFailure(String message, Exception e) {}
    }

    /**
     * Binds one server event to a broadcast action. It must run after roomChannel is set, or
     * nothing is bound.
     */
    private void bindEvent(String eventName, String broadcastAction) {
        if (roomChannel == null) return;
        
        roomChannel.bind(eventName, new RoomEventListener() {
            @Override
            public void onEvent(PusherEvent event) {
                try {
                    // A payload that is not a JSON object throws here, is logged below, and
                    // produces no broadcast.
                    JSONObject data = new JSONObject(event.getData());
                    Intent intent = new Intent(broadcastAction);
                    
                    // Copy all non-null fields as extras; numbers become ints
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = data.get(key);
                        
                        // JSON null is skipped, so receivers see that key as absent.
                        if (value == null || value == JSONObject.NULL) {
                            continue; // skip null values
                        } else if (value instanceof String) {
                            intent.putExtra(key, (String) value);
                        } else if (value instanceof Integer) {
                            intent.putExtra(key, (int) value);
                        } else if (value instanceof Long) {
                            // Every number ends up as an int extra: a Long keeps its low 32 bits,
                            // so values beyond int range wrap, and other Number types such as
                            // Double truncate toward zero, so 2.9 arrives as 2.
                            intent.putExtra(key, ((Long) value).intValue());
                        } else if (value instanceof Boolean) {
                            // Anything not matched by these branches, such as a nested object or
                            // array, is sent as its JSON text.
                            intent.putExtra(key, (boolean) value);
                        } else if (value instanceof Number) {
                            // Double, Float, etc.
                            intent.putExtra(key, ((Number) value).intValue());
                        } else {
                            // Fallback: convert to string
                            intent.putExtra(key, value.toString());
                        }
                    }
                    
                    // Sent through LocalBroadcastManager, so only receivers in this process get
                    // it.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Event parse error: " + eventName, e);
                }
            }
        });
    }

    public void disconnect() {
        // Set first, so the DISCONNECTED change from the client below schedules no retry; the room
        // is cleared only when a client exists.
        isManuallyDisconnected = true;
        isConnectedFlag.set(false);
        cancelReconnect();
        
        if (pusher != null) {
            pusher.disconnect();
            pusher = null;
            roomChannel = null;
            currentRoomId = null;
        }
        Log.i(TAG, "Pusher disconnected manually");
    }
    
    /**
     * Check if Pusher is currently connected
     */
    public boolean isConnected() {
        return isConnectedFlag.get();
    }
    
    /**
     * Force reconnection
     */
    public void forceReconnect(String roomId) {
        // Unlike connect, this also clears the connected flag at once, so isConnected reports
        // false until the new client reports CONNECTED.
        cancelReconnect();
        currentRoomId = roomId;
        isManuallyDisconnected = false;
        isConnectedFlag.set(false);
        reconnectAttempts = 0;
        currentReconnectDelay = Constants.PUSHER_INITIAL_RECONNECT_DELAY_MS;
        doConnect(roomId);
    }
    
    /**
     * Cleanup resources
     */
    public void cleanup() {
        disconnect();
        // disconnect cancels only the tracked retry; this also drops any state-change blocks still
        // queued on the handler.
        reconnectHandler.removeCallbacksAndMessages(null);
    }
}
