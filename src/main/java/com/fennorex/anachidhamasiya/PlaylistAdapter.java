/*
 * Binds each track of a Playlist to a row. The row count and the row contents are read live from
 * the playlist, so a row reflects the current index and player state only when it is rebound. Taps
 * and long presses are passed to two listeners by adapter position.
 */
package com.fennorex.anachidhamasiya;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen: one per track, showing its title and whether it is the current
 * track and playing. A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; while it is null the list has no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the new list may differ in size and order; without this the
        // RecyclerView would keep showing the old rows.
        notifyDataSetChanged();
    }

    /** The track of a row, or null for a position with no row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout params but not attached, because
        // the RecyclerView attaches rows itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // isCurrentIndex also checks that the index is valid, so a current index of -1 highlights
        // no row.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
        // Other rows get no state text. The current row shows row_playing for Playing and
        // row_paused for Paused; any other state, such as Stopped, shows row_current.
        holder.state.setText(!current ? ""
                : playlist.playerState == AudioService.PlaybackState.Playing ? context.getString(R.string.row_playing)
                : playlist.playerState == AudioService.PlaybackState.Paused ? context.getString(R.string.row_paused)
                : context.getString(R.string.row_current));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
            // The holder handles both the tap and the context menu of its own row.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while an update is pending, and
            // that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen fills the menu; the adapter only supplies the row's position.
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
