package com.mivorio.rhomairama.car;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;

// SKELETON: signatures only; bodies to be written.
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    Playlist playlist;

    PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public int getItemCount() { return playlist == null ? 0 : playlist.size(); }
}
