/*
 * Adapts a playlist to rows inflated from a layout the caller chooses; a null playlist shows as an
 * empty list. Each holder gets its tap and context-menu listeners once, when it is created, and
 * reports the row's position at the moment of the event. Binding reads the playlist's current
 * index and playback state to mark the current row. setPlaylist swaps the whole list and redraws
 * every row.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist, from the screen's row layout. A tap and a long press go back
 * to the screen with the row's position; the current track's row is activated and shows its state.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new list may differ entirely, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not when the holder is made, because holders
                // are reused for other rows; it is NO_POSITION (-1) while the row is being
                // removed.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // playlist is not null here: without one the count is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        // An empty or null title falls back to the uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playbackState;
        // The pause icon shows only on the current row while Playing; the current row while Paused
        // gets the play icon.
        holder.state.setImageResource(current && state == AudioService.PlaybackState.Playing ? R.drawable.ic_pause_black_24dp
                : R.drawable.ic_play_black_24dp);
        // The icon is hidden on other rows and while Stopped; INVISIBLE keeps its space so the
        // row's text does not shift.
        holder.state.setVisibility(current && state != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);
    }
}
