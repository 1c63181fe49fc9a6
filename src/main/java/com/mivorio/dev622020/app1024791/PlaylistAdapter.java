/*
 * Binds a RecyclerView's rows to the items of a Playlist. The playlist can be replaced at any time
 * or be null, and a null playlist shows no rows. Each row's title, description and playing icon
 * are filled from the item at its position. RowHolder passes a tap or a long-press context menu,
 * with the row's adapter position, to one of the two listeners, so the caller decides what a
 * selection or a menu does.
 */
package com.mivorio.dev622020.app1024791;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows: a tap plays the row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Receives the value of getAdapterPosition for the tapped row, which is the row's current
     * place in the adapter.
     */
    public interface OnItemSelectedListener {
        void onPlaylistItemSelected(int index);
    }

    public interface OnItemContextMenuListener {
        void onPlaylistContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener selectedListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must hold views with the ids android.R.id.text1,
     * text2 and icon, because RowHolder looks up those three.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener selectedListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Swapping the playlist redraws every row; passing null leaves the list empty.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Gives null while there is no playlist instead of failing.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while the playlist is null, so onBindViewHolder is only reached with a
        // playlist set and never needs its own null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is set to GONE rather than INVISIBLE, so the row shrinks to
        // its title.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        //the current track shows the playing icon
        holder.icon.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View icon;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
            icon = row.findViewById(android.R.id.icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reports where the row sits now, which may differ from the
            // position it was bound at.
            selectedListener.onPlaylistItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onPlaylistContextMenu(menu, getAdapterPosition());
        }
    }
}
