/*
 * Shows a room's song queue as a list and turns row actions and drags into server calls.
 * refreshQueue() fetches the queue, refills the shared queueItems list the adapter draws from, and
 * toggles the empty message. Play-now, priority and remove each call the server and then refresh.
 * Dragging a row reorders queueItems locally at once; on drop, the whole order is sent so the
 * server matches the screen. A rejected or failed reorder triggers a refresh that restores the
 * server's order.
 */
package com.ixnenex.remote.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.remote.MainActivity;
import com.ixnenex.remote.R;
import com.ixnenex.remote.adapter.QueueAdapter;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.api.QueueApi;
import com.ixnenex.remote.model.QueueItem;
import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.TokenManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queue tab fragment.
 * Shows song queue with drag-to-reorder, play-now, priority, and delete actions.
 */
public class QueueFragment extends Fragment {

    private static final String TAG = "QueueFragment";

    private RecyclerView rvQueue;
    private TextView tvEmpty;
    private QueueAdapter adapter;
    /**
     * This same list instance is handed to the adapter. It is cleared and refilled in place, never
     * replaced, so the adapter always sees the current rows.
     */
    private List<QueueItem> queueItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_queue, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvQueue = view.findViewById(R.id.rv_queue);
        tvEmpty = view.findViewById(R.id.tv_empty);

        // Each row action is routed to the matching server call below.
        adapter = new QueueAdapter(queueItems, new QueueAdapter.OnItemActionListener() {
            @Override
            public void onPlay(QueueItem item) {
                playNow(item);
            }

            @Override
            public void onPriority(QueueItem item) {
                prioritizeSong(item);
            }

            @Override
            public void onDelete(QueueItem item) {
                removeSong(item);
            }
        });

        rvQueue.setLayoutManager(new LinearLayoutManager(getContext()));
        rvQueue.setHasFixedSize(false);
        rvQueue.setAdapter(adapter);

        // Drag and drop
        ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                // ItemTouchHelper calls onMove each time the row passes a neighbour, so a long
                // drag becomes a series of adjacent swaps. For example, moving row 0 to row 2
                // swaps 0 with 1, then 1 with 2, leaving the other rows in order.
                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();
                Collections.swap(queueItems, fromPos, toPos);
                adapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // no swipe
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // clearView runs when the drag ends, so the order is sent once per drop rather
                // than once per swap.
                super.clearView(recyclerView, viewHolder);
                sendReorder();
            }
        };

        new ItemTouchHelper(dragCallback).attachToRecyclerView(rvQueue);

        // The first load starts as soon as the view exists.
        refreshQueue();
    }

    /**
     * Fetch and display the current queue.
     */
    public void refreshQueue() {
        // Returns without fetching when no room is stored or the fragment has no context.
        String roomId = TokenManager.getRoomId(getContext());
        if (roomId == null || getContext() == null) {
            return;
        }

        QueueApi.getQueue(getContext(), roomId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Clearing before parsing means a reply with no queue array leaves the list empty.
                queueItems.clear();
                // Accepts the queue either nested under data or at the top level of the reply.
                JSONArray items = response.optJSONObject("data") != null
                        ? response.optJSONObject("data").optJSONArray("queue")
                        : response.optJSONArray("queue");

                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject obj = items.optJSONObject(i);
                        if (obj != null) {
                            QueueItem item = new QueueItem();
                            item.id = obj.optString("id");
                            item.videoId = obj.optString("video_id");
                            item.title = obj.optString("title");
                            item.thumbnail = obj.optString("thumbnail");
                            // A missing play_order falls back to the 1-based index, and a missing
                            // status falls back to waiting.
                            item.playOrder = obj.optInt("play_order", i + 1);
                            item.status = obj.optString("status", "waiting");
                            queueItems.add(item);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                tvEmpty.setVisibility(queueItems.isEmpty() ? View.VISIBLE : View.GONE);
                // The empty-state text is fetched from I18nManager on every refresh.
                tvEmpty.setText(I18nManager.getInstance().t("queue_empty"));
            }

            @Override
            public void onError(Exception e) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), I18nManager.getInstance().t("error.connection"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends play-now with the volume from the activity's NowPlayingView, or 80 when that view is
     * unavailable. It refreshes the queue on success and otherwise shows the server's message.
     */
    private void playNow(QueueItem item) {
        if (item.id == null || item.id.isEmpty()) return;

        int currentVolume = 80;
        if (getActivity() instanceof MainActivity) {
            NowPlayingView npv = ((MainActivity) getActivity()).getNowPlayingView();
            if (npv != null) {
                currentVolume = npv.getVolume();
            }
        }

        QueueApi.playNow(getContext(), item.id, currentVolume, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A reply without a success field counts as success.
                boolean success = response.optBoolean("success", true);
                if (success) {
                    refreshQueue();
                } else {
                    String msg = response.optString("message", "Failed to play");
                    if (getContext() != null) {
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Error: " + (e != null ? e.getMessage() : "Unknown"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Unlike playNow and removeSong, this needs the room id. It refreshes after any reply that
     * reaches onSuccess, whatever its success flag says.
     */
    private void prioritizeSong(QueueItem item) {
        String roomId = TokenManager.getRoomId(getContext());
        if (roomId == null || roomId.isEmpty()) return;

        QueueApi.priority(getContext(), roomId, item.id, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                refreshQueue();
            }

            @Override
            public void onError(Exception e) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), I18nManager.getInstance().t("error.connection"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Removes by queue-entry id and refreshes on success. An explicit success false shows the
     * server's message instead.
     */
    private void removeSong(QueueItem item) {
        if (item.id == null || item.id.isEmpty()) return;

        QueueApi.removeSong(getContext(), item.id, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                boolean success = response.optBoolean("success", true);
                if (success) {
                    refreshQueue();
                } else {
                    String msg = response.optString("message", "Failed to remove");
                    if (getContext() != null) {
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Error: " + (e != null ? e.getMessage() : "Unknown"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Send reorder request after drag-and-drop.
     */
    private void sendReorder() {
        // Sends the full local order after a drop. It does nothing without a room or when the list
        // is empty.
        String roomId = TokenManager.getRoomId(getContext());
        if (roomId == null || roomId.isEmpty()) {
            return;
        }

        if (queueItems.isEmpty()) return;

        JSONArray order = new JSONArray();
        // Each entry gets its 1-based position. For example, after the third row is dropped first,
        // ids c, a, b are sent with play_order 1, 2, 3. An entry that fails to build is logged and
        // skipped.
        for (int i = 0; i < queueItems.size(); i++) {
            try {
                JSONObject entry = new JSONObject();
                String itemId = queueItems.get(i).id;
                try {
                    // Numeric ids are sent as JSON numbers, so "12" becomes 12; any other id stays
                    // a string.
                    entry.put("id", Integer.parseInt(itemId));
                } catch (NumberFormatException e) {
                    entry.put("id", itemId);
                }
                entry.put("play_order", i + 1);
                order.put(entry);
            } catch (Exception e) {
                Log.e(TAG, "Error building reorder entry", e);
            }
        }

        JSONObject body = new JSONObject();
        try {
            try {
                // The room id follows the same rule: a number when it parses, otherwise a string.
                body.put("room_id", Integer.parseInt(roomId));
            } catch (NumberFormatException e) {
                body.put("room_id", roomId);
            }
            body.put("order", order);
        } catch (Exception e) {
            Log.e(TAG, "Error building reorder body", e);
            return;
        }

        ApiClient.getInstance(getContext()).postAsync("queue/reorder", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                boolean success = response.optBoolean("success", true);
                // Only an explicit success false counts as failure. The refresh then replaces the
                // local order with the server's.
                if (!success) {
                    String msg = response.optString("message", "Failed to reorder");
                    Log.w(TAG, "Reorder failed: " + msg);
                    refreshQueue();
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Reorder error: " + e.getMessage());
                // The refresh runs only while the fragment has a context, since refreshQueue needs
                // one to reach the server.
                if (getContext() != null) {
                    refreshQueue(); // Re-sync on error
                }
            }
        });
    }
}
