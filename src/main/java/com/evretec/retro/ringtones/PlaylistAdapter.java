/*
 * Binds each sound of a Playlist to one row inflated from audio_row, whose root must be a TextView
 * because the title is set on it directly. The current track's row is shown as activated. Each
 * ViewHolder remembers the position it was last bound to, and passes that index to the click or
 * context-menu listener. Both listeners are called without a null check, so they must be given.
 */
package com.evretec.retro.ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's sounds, one row each, with the current track's row marked. A tap on a row
 * goes to the ItemClickListener; a long press opens a context menu that the ContextMenuListener
 * fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the adapter keeps no record of which items changed.
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder is never called and never reads a
        // null playlist.
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Stored so a later tap or long press reports the index this holder currently shows, not
        // the one it was created for.
        holder.position = position;
        ((TextView) holder.itemView).setText(getItem(position).title);
        // Activated marks the current track. The row's background or text style decides how it
        // looks.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
