/*
 * Binds a possibly null, replaceable Playlist to RecyclerView rows. Each row view is built once in
 * onCreateViewHolder, which also attaches its tap and long-press handlers. It is refilled in
 * onBindViewHolder whenever it shows another track. The row icon comes from iconFor, which reads
 * the playlist's current index and playbackState, so a change of either needs the rows rebound to
 * show. setPlaylist swaps the data and redraws every row.
 */
package com.norvovex.kumpulanlaguultraman;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a {@link Playlist} as rows of the given layout: title, description and an
 * icon telling the current track (and whether it plays or is paused) from the others. A tap on a
 * row goes to the {@link OnRowClickListener}, a long press opens the row's context menu through
 * the {@link OnRowContextMenuListener}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    public interface OnRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports no rows and onBindViewHolder is never asked
     * to read it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener,
            OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist's size, items and current track may all differ
        // from the old one.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem of a row, or null for a bad index.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder here rather than in onBindViewHolder, and they look
        // the position up only when fired, because a recycled holder is rebound to other rows.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is the row's position at the moment of the tap; it is
                // NO_POSITION while the row is being removed or just after the data was replaced,
                // and such taps are dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onRowClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Same check as for taps; with no listener or no position the menu gets no items
                // from here.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateRowContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only reached with a non-null playlist, because getItemCount is 0 otherwise.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE lets the row close the gap an empty description would leave.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        holder.icon.setImageResource(iconFor(position));
    }

    /**
     * Playing (or starting), paused and stopped current tracks each get their own icon; the
     * other rows share a plain one.
     */
    private int iconFor(int position) {
        // Every row other than the current index gets the plain icon, whatever the playback state.
        if (!playlist.isCurrentIndex(position)) {
            return R.drawable.row_track;
        }
        switch (playlist.playbackState) {
            case Playing:
            case Preparing:
                return R.drawable.row_playing;
            case Paused:
                return R.drawable.row_paused;
            // Any other playbackState still marks the current row, just without the play or pause
            // icon.
            default:
                return R.drawable.row_current;
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView icon;

        RowHolder(View view) {
            super(view);
            // The row layout given to the constructor must contain views with these ids; otherwise
            // findViewById returns null and binding fails.
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            icon = view.findViewById(R.id.row_icon);
        }
    }
}
