/*
 * Draws each row straight from the Playlist it holds, not a copy: the row count and each title are
 * read from it when a row is bound, and setPlaylist swaps it and redraws every row. Each row
 * holder forwards a tap or a long-press menu, with the row's adapter position, to the two
 * listeners given to the constructor. The bold row follows the playlist's current index only as
 * rows are bound again.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as a list of rows, one per track, from the row layout a screen passes (a
 * TextView): the track's title, in bold for the current track. A tap and a long-press context menu
 * go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * The playlist may be null, which shows no rows; rowLayoutRes must inflate to a TextView root,
     * since onCreateViewHolder casts it.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist may differ in size, order and current
        // track.
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder never runs and never reads a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder((TextView)inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.row.setText(playlist.getItem(position).title);
        // The typeface is set on every bind because holders are reused: a holder once bold would
        // stay bold on another track; a current index of -1 makes no row bold.
        holder.row.setTypeface(null, playlist.getCurrentIndex() == position ? Typeface.BOLD : Typeface.NORMAL);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView row;

        RowHolder(TextView row) {
            super(row);
            this.row = row;
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows rows moved since binding; during a
            // pending data change it can be RecyclerView.NO_POSITION (-1), passed on as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
