/*
 * Binds a Playlist to a RecyclerView: the row count and each row's text come from the playlist
 * held here, and taps and long-press menus on a row are passed back as adapter positions to the
 * two listener interfaces. setPlaylist swaps the playlist and redraws every row; while it is null
 * the list shows no rows. Row views are inflated from the layout id given at construction, through
 * the activity's inflater.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, from the screen's row layout (TextViews title and
 * description). The current track's title is bold and shows the playlist's playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the owner fill the context menu of the row at the given position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Activity activity;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it; null means an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole set is reported as changed, since the new playlist may differ in size and
        // order and no finer change is known.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Null when no playlist is set; otherwise whatever the playlist returns for that position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, but the parent still
        // supplies layout params for the row's root.
        return new RowHolder(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here: without one getItemCount returns 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A track without a title shows its uri instead.
        String title = item.title != null ? item.title : item.uri;
        // Only the current row gets the state name, and only while playback is not Stopped; a
        // title "Intro" is then shown as "Intro (" followed by the state's enum name and ")".
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            title = title + " (" + playlist.playbackState.name() + ")";
        }
        holder.title.setText(title);
        // Typeface and activated state are set in both branches because holders are recycled, so a
        // row that was current must be reset when it is bound to another track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * Listeners are set once per holder and read the position at event time through
         * getAdapterPosition, so they stay correct after the holder is rebound or rows move.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
