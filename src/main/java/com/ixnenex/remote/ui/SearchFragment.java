/*
 * Runs the search tab of a remote control for a shared playback room. On start it fills the result
 * list with random songs and then shows the saved search history as chips. Typing schedules
 * suggestion requests and searches through two Debouncer objects. performSearch loads one page at
 * a time, and the scroll listener calls loadMore to fetch the next page near the end of the list.
 * Tapping a result hands it to addToQueue, which posts it to the room's queue. The fields
 * currentQuery, currentPage, isLoading and hasMore tie paging together, and every response first
 * checks them so that an outdated answer is dropped.
 */
package com.ixnenex.remote.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.remote.MainActivity;
import com.ixnenex.remote.R;
import com.ixnenex.remote.adapter.SearchResultAdapter;
import com.ixnenex.remote.adapter.SongDiffCallback;
import com.ixnenex.remote.api.ApiClient;
import com.ixnenex.remote.api.QueueApi;
import com.ixnenex.remote.api.SearchApi;
import com.ixnenex.remote.model.Song;
import com.ixnenex.remote.util.Constants;
import com.ixnenex.remote.util.Debouncer;
import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.TokenManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search tab fragment - displays search results in RecyclerView
 */
public class SearchFragment extends Fragment {
    
    private static final String TAG = "SearchFragment";
    
    private EditText etSearch;
    private RecyclerView rvResults;
    private RecyclerView rvSuggestions;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private ViewGroup chipContainer;
    private View cardSuggestions;
    private SearchResultAdapter adapter;
    private SearchResultAdapter suggestionAdapter;
    /**
     * Shared with the result adapter: the adapter is built on this same list, so the code mutates
     * it in place and then notifies the adapter rather than replacing it.
     */
    private List<Song> results = new ArrayList<>();
    private List<String> suggestions = new ArrayList<>();
    
    /**
     * Page of the newest search request; performSearch sets it before sending, and onError steps
     * it back so the failed page is retried.
     */
    private int currentPage = 1;
    /**
     * True while a search page is in flight; it stops the scroll listener and loadMore from
     * starting a second request.
     */
    private boolean isLoading = false;
    /**
     * Taken from the server's has_more flag, which defaults to false, so a reply without the flag
     * ends paging for that query.
     */
    private boolean hasMore = true;
    /**
     * Stays empty until the first search, so loadMore does nothing while only the random songs are
     * shown.
     */
    private String currentQuery = "";
    private Debouncer searchDebouncer;
    private Debouncer suggestDebouncer;
    /**
     * Keeps short queries from replacing the chips with history until the random-song request has
     * answered, because that callback loads the history itself.
     */
    private boolean isFirstLoad = true;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        etSearch = view.findViewById(R.id.et_search);
        rvResults = view.findViewById(R.id.rv_results);
        progressBar = view.findViewById(R.id.progress_loading);
        tvEmpty = view.findViewById(R.id.tv_empty);
        chipContainer = view.findViewById(R.id.chip_container);
        cardSuggestions = view.findViewById(R.id.card_suggestions);
        rvSuggestions = view.findViewById(R.id.rv_suggestions);
        
        rvSuggestions.setLayoutManager(new LinearLayoutManager(getContext()));
        // Both result lists use the same listener: "add" only queues the song, while "play" sends
        // addOnly false.
        suggestionAdapter = new SearchResultAdapter(new ArrayList<>(), new SearchResultAdapter.OnItemClickListener() {
            @Override
            public void onAddClick(Song song) {
                addToQueue(song, true);
            }
            
            @Override
            public void onPlayClick(Song song) {
                addToQueue(song, false);
            }
        });
        rvSuggestions.setAdapter(suggestionAdapter);
        
        // Create debouncers (500ms for search, 200ms for suggestions)
        searchDebouncer = new Debouncer(Constants.SEARCH_DEBOUNCE_MS);
        suggestDebouncer = new Debouncer(Constants.SUGGESTION_DEBOUNCE_MS);
        
        adapter = new SearchResultAdapter(results, new SearchResultAdapter.OnItemClickListener() {
            @Override
            public void onAddClick(Song song) {
                addToQueue(song, true); // addOnly = true: just add to queue
            }
            
            @Override
            public void onPlayClick(Song song) {
                addToQueue(song, false); // addOnly = false: play now
            }
        });
        
        // Use LinearLayoutManager for vertical list (not grid)
        rvResults.setLayoutManager(new LinearLayoutManager(getContext()));
        // The number of items changes with every page, so a fixed size is not declared.
        rvResults.setHasFixedSize(false);
        rvResults.setAdapter(adapter);
        
        // Pagination scroll listener
        rvResults.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Paging is skipped while a page is loading or after the server has reported no
                // more results.
                if (lm != null && !isLoading && hasMore) {
                    int totalItems = lm.getItemCount();
                    int lastVisible = lm.findLastVisibleItemPosition();
                    
                    // Example: with 20 items, seeing position 17 gives 17 >= 20 - 3, so the next
                    // page is requested. The scroll listener can fire many times while a page
                    // loads, and isLoading keeps that to one request.
                    if (lastVisible >= totalItems - 3) { // Load more when 3 items from end
                        loadMore();
                    }
                }
            }
        });
        
        // Set localized hint
        etSearch.setHint(I18nManager.getInstance().t("search_hint"));
        
        // Show progress initially while loading random songs
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        // Set before loadRandomSongs so that its callback is what clears it, not text entered in
        // the meantime.
        isFirstLoad = true;
        
        // Load random songs (fills list + hides progress + adds to UI via callback)
        loadRandomSongs();
        
        // Setup search text watcher with debounce
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so a query of only spaces counts as empty and never reaches the server.
                String query = s.toString().trim();
                // Two or more characters ask for suggestions, and anything shorter brings back the
                // history chips. A single character is still searched, because the search debounce
                // below only skips an empty query.
                if (query.length() >= 2) {
                    suggestDebouncer.debounce(() -> loadSuggestions(query));
                } else if (!isFirstLoad) {
                    loadSearchHistory();
                }
                // Scheduled on every change; query is captured per call, so the runnable that
                // finally runs searches the text it was created with.
                searchDebouncer.debounce(() -> {
                    if (!query.isEmpty()) {
                        performSearch(query, 1);
                    }
                });
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    
    private void loadSuggestions(String query) {
        SearchApi.getSuggestions(getContext(), query, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response can come back after the fragment has left its host, and then
                // nothing is touched.
                if (getContext() == null) return;
                
                try {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray arr = data.optJSONArray("suggestions");
                    // The chips are cleared only when new suggestions arrived, so an empty or
                    // missing list leaves the previous chips on screen.
                    if (arr != null && arr.length() > 0) {
                        chipContainer.removeAllViews();
                        for (int i = 0; i < arr.length(); i++) {
                            Object item = arr.get(i);
                            String keyword = null;
                            // The server may send each suggestion as a plain string or as an
                            // object with a title, and both forms are accepted. An empty keyword
                            // is skipped.
                            if (item instanceof String) {
                                keyword = (String) item;
                            } else if (item instanceof JSONObject) {
                                keyword = ((JSONObject) item).optString("title");
                            }
                            if (keyword != null && !keyword.isEmpty()) {
                                addSuggestionChip(keyword);
                            }
                        }
                    }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing suggestions", e);
                }
            }
            
            @Override
            public void onError(Exception e) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), I18nManager.getInstance().t("error.connection"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    private void addSuggestionChip(String text) {
        TextView chip = new TextView(getContext());
        chip.setText(text);
        chip.setBackgroundResource(R.drawable.bg_chip);
        chip.setPadding(24, 8, 24, 8);
        chip.setTextColor(android.graphics.Color.BLACK);
        chip.setSingleLine();
        chip.setEllipsize(TextUtils.TruncateAt.END);
        // Tapping a chip fills the box and moves the cursor to the end. This also fires the text
        // watcher, and the direct call searches page 1 at once without waiting for the debounce.
        chip.setOnClickListener(v -> {
            etSearch.setText(text);
            etSearch.setSelection(text.length());
            performSearch(text, 1);
        });
        
        // MarginLayoutParams give the chips a gap on the right and below.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 12, 8);
        chipContainer.addView(chip, params);
    }
    
    /**
     * Query and page are recorded before the request so loadMore can ask for currentPage + 1, and
     * so only the newest request's answer is applied. Page 1 replaces the results and saves the
     * query to history; later pages append.
     */
    private void performSearch(String query, int page) {
        // Recorded before the request, so a slower answer to an older query or page fails the
        // check in the callbacks.
        currentQuery = query;
        currentPage = page;
        isLoading = true;
        
        // Only a fresh search shows the spinner and hides the empty text; later pages load under
        // the existing list.
        if (page == 1) {
            progressBar.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }
        
        SearchApi.search(getContext(), query, page, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The answer to a search that a newer one has replaced changes nothing.
                if (!query.equals(currentQuery) || page != currentPage) return;
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                
                JSONObject data = response.optJSONObject("data");
                // Accepts results either wrapped in a "data" object or at the top level of the
                // response.
                if (data == null) data = response;
                
                JSONArray items = data.optJSONArray("results");
                hasMore = data.optBoolean("has_more", false);
                
                // Snapshot of the list before it changes, for DiffUtil
                List<Song> oldList = new ArrayList<>(results);
                
                if (page == 1) {
                    results.clear();
                    // Save query to history
                    saveSearchHistory(query);
                }
                
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            Song song = new Song();
                            song.videoId = item.optString("video_id");
                            song.title = item.optString("title");
                            song.thumbnail = item.optString("thumbnail");
                            song.channelName = item.optString("channel_name");
                            song.duration = item.optInt("duration", 0);
                            song.durationText = item.optString("duration_text", "");
                            // Fill in whichever of duration / durationText is missing
                            if (song.durationText.isEmpty() && song.duration > 0) {
                                int m = song.duration / 60;
                                int s = song.duration % 60;
                                song.durationText = String.format("%d:%02d", m, s);
                            }
                            // The reverse case: text "1:05:43" with duration 0 is turned into 3943
                            // seconds.
                            if (song.duration == 0 && !song.durationText.isEmpty()) {
                                song.duration = parseDurationText(song.durationText);
                            }
                            results.add(song);
                        }
                    }
                }
                
                // Use DiffUtil for efficient list updates
                if (adapter.getItemCount() > 0) {
                    SongDiffCallback diffCallback = new SongDiffCallback(oldList, results);
                    DiffUtil.DiffResult diffResult = 
                        DiffUtil.calculateDiff(diffCallback);
                    diffResult.dispatchUpdatesTo(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                
                // When results are empty the empty text is shown. It is hidden again only when the
                // next page-1 search starts.
                if (results.isEmpty()) {
                    tvEmpty.setText(I18nManager.getInstance().t("no_results"));
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void onError(Exception e) {
                if (!query.equals(currentQuery) || page != currentPage) return;
                isLoading = false;
                // The failed page is asked for again by the next loadMore.
                currentPage = page - 1;
                progressBar.setVisibility(View.GONE);
            }
        });
    }
    
    private void loadMore() {
        // Repeats the scroll listener's guards and also needs a current query, so random songs
        // never page.
        if (!currentQuery.isEmpty() && hasMore && !isLoading) {
            performSearch(currentQuery, currentPage + 1);
        }
    }
    
    private void addToQueue(Song song, boolean addOnly) {
        // A room id is required; without one the song is not sent and only a toast is shown.
        String roomId = TokenManager.getRoomId(getContext());
        if (roomId == null || roomId.isEmpty()) {
            Toast.makeText(getContext(), "Not connected to a room", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Get current volume from NowPlayingView
        int currentVolume = 80; // default
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            NowPlayingView npv = mainActivity.getNowPlayingView();
            if (npv != null) {
                currentVolume = npv.getVolume();
            }
        }
        
        QueueApi.addSong(getContext(), roomId, song, addOnly, currentVolume, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (getContext() == null) return;
                
                // A reply counts as success only when it carries success true; a missing flag is
                // treated as failure and shows the server's message or "Failed to add".
                boolean success = response.optBoolean("success", false);
                if (success) {
                    String msg = addOnly 
                        ? song.title + " added" 
                        : song.title + " - playing now";
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    
                    // Notify MainActivity to refresh queue
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).refreshQueueFromAdd();
                    }
                } else {
                    String msg = response.optString("message", "Failed to add");
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onError(Exception e) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    /**
     * Load search history as suggestion chips
     */
    private void loadSearchHistory() {
        // Guarded because it runs from network callbacks and from the text watcher, which can come
        // after the view is gone.
        if (chipContainer == null || getContext() == null) return;
        
        // Rebuilds the chip row from stored history every time, replacing any suggestion chips.
        chipContainer.removeAllViews();
        List<String> history = TokenManager.getSearchHistory(getContext());
        
        // Same chip look and tap behaviour as addSuggestionChip, except these chips are not
        // limited to one line.
        for (String keyword : history) {
            TextView chip = new TextView(getContext());
            chip.setText(keyword);
            chip.setBackgroundResource(R.drawable.bg_chip);
            chip.setPadding(24, 8, 24, 8);
            chip.setTextColor(android.graphics.Color.BLACK);
            chip.setOnClickListener(v -> {
                etSearch.setText(keyword);
                etSearch.setSelection(keyword.length());
                performSearch(keyword, 1);
            });
            
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 12, 8);
            chipContainer.addView(chip, params);
        }
    }
    
    /**
     * Load random songs as default search results
     */
    private void loadRandomSongs() {
        // Asks for 20 songs as the default list shown before any search.
        SearchApi.getRandomSongs(getContext(), 20, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (getContext() == null) return;
                // Clearing happens before parsing, so if parsing throws partway, the songs read so
                // far stay in the list.
                results.clear();
                try {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray songs = data.optJSONArray("results");
                        if (songs != null) {
                            for (int i = 0; i < songs.length(); i++) {
                                // getJSONObject throws if an entry is not an object, and the catch
                                // below then keeps only the songs read before it.
                                JSONObject obj = songs.getJSONObject(i);
                                Song song = new Song();
                                song.videoId = obj.optString("video_id");
                                song.title = obj.optString("title");
                                song.thumbnail = obj.optString("thumbnail");
                                // Only video id, title, thumbnail and duration are read here, so
                                // these songs have no channel name or duration text.
                                song.duration = obj.optInt("duration", 0);
                                results.add(song);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing random songs", e);
                }
                
                // The list refresh and view changes are posted to the UI thread. isFirstLoad is
                // cleared there, so later short queries can show history.
                requireActivity().runOnUiThread(() -> {
                    isFirstLoad = false;
                    adapter.notifyDataSetChanged();
                    if (results.isEmpty()) {
                        tvEmpty.setVisibility(View.VISIBLE);
                    } else {
                        tvEmpty.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.GONE);
                    loadSearchHistory();
                });
            }
            
            @Override
            public void onError(Exception e) {
                if (getContext() == null) return;
                // On failure the list is left as it was, the spinner is dropped and history is
                // shown, so the screen still offers something to tap.
                requireActivity().runOnUiThread(() -> {
                    isFirstLoad = false;
                    progressBar.setVisibility(View.GONE);
                    loadSearchHistory();
                });
            }
        });
    }
    
    /**
     * Save search query to history
     */
    private void saveSearchHistory(String query) {
        // Saving also redraws the history chips, so a new search replaces the suggestion chips
        // with the updated history.
        if (getContext() != null) {
            TokenManager.addSearchHistory(getContext(), query);
            loadSearchHistory();
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The debouncers are released and set to null when the view goes away, and onViewCreated
        // builds new ones.
        if (searchDebouncer != null) {
            searchDebouncer.release();
            searchDebouncer = null;
        }
        if (suggestDebouncer != null) {
            suggestDebouncer.release();
            suggestDebouncer = null;
        }
    }
    
    /**
     * Parse duration text like "3:33" or "1:05:43" to seconds
     */
    private static int parseDurationText(String text) {
        if (text == null || text.isEmpty()) return 0;
        // Colon-separated fields are read right to left as seconds, minutes and hours; "213" gives
        // 213 and "3:33" gives 213.
        String[] parts = text.split(":");
        try {
            if (parts.length == 3) {
                return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
            } else if (parts.length == 2) {
                return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            } else if (parts.length == 1) {
                return Integer.parseInt(parts[0]);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        // Four or more fields, such as "1:2:3:4", also give 0.
        return 0;
    }
}
