package com.mivorio.rhomairama.car;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a Playlist: each shows the track's title, the current track in bold with the
 * player's state, and the track's download status where the shared cache tracks it. A tap
 * selects the track; a long press builds the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /** The cache file whose map the screen's cache service registers. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    Playlist playlist;

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;

    PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        return new TrackHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackHolder row = (TrackHolder) holder;
        AudioItem item = playlist.getItem(position);
        // A track without a title shows its uri.
        row.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean current = position == playlist.getCurrentIndex();
        row.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        StringBuilder status = new StringBuilder();
        if (current) {
            appendStatus(status, playerStateText(playlist.playerState));
        }
        if (item.isCacheable()) {
            appendStatus(status, cacheStatusText(item.uri));
        }
        row.status.setText(status);
        row.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() { return playlist == null ? 0 : playlist.size(); }

    private void appendStatus(StringBuilder status, int resId) {
        if (resId == 0) {
            return;
        }
        if (status.length() > 0) {
            status.append(context.getString(R.string.list_status_separator));
        }
        status.append(context.getString(resId));
    }

    /** The word for the player on the current track; 0 when it is stopped. */
    private static int playerStateText(AudioService.State state) {
        if (state == AudioService.State.Preparing) {
            return R.string.list_status_preparing;
        }
        if (state == AudioService.State.Playing) {
            return R.string.list_status_playing;
        }
        if (state == AudioService.State.Paused) {
            return R.string.list_status_paused;
        }
        return 0;
    }

    /** The word for the track's download; 0 when the cache has no record worth showing. */
    private static int cacheStatusText(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap == null || uri == null || !cacheMap.contains(uri)) {
            return 0;
        }
        CacheItem.Status status = cacheMap.getStatus(uri);
        // A flagged record has its file on the device, whatever the player does with it.
        if (status == CacheItem.Status.DOWNLOADED || cacheMap.getItem(uri).flagged) {
            return R.string.list_status_downloaded;
        }
        if (status == CacheItem.Status.QUEUED) {
            return R.string.list_status_queued;
        }
        if (status == CacheItem.Status.DOWNLOADING) {
            return R.string.list_status_downloading;
        }
        if (status == CacheItem.Status.ERROR) {
            return R.string.list_status_download_failed;
        }
        return 0;
    }

    /** A row's views; the row passes its taps and context menu on with its position. */
    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.list_item_title);
            status = view.findViewById(R.id.list_item_status);
            view.setOnClickListener(this);
            // Also makes the row long-clickable, so a long press opens the context menu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
