package com.mivorio.dev898491.app1027826;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, in the row layout the screen gives: each shows the track's title and
 * description, the current track in bold (and activated). A tap hands the row's position to the
 * ItemClickListener, a long press lets the ContextMenuListener fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition() when tapped, so it is RecyclerView.NO_POSITION
     * (-1) while the row's place is pending an update.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * A null playlist is allowed and leaves no rows. Every row is rebound, since the old and new
     * lists are not compared.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at a position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only the current track's row is activated and bold; with no playlist, no row is current.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // A row layout without a title_text view gets null here and simply shows no title.
        if (holder.titleView != null) {
            String title = item != null ? item.title : null;
            // An empty or missing title falls back to the track's url, and to "" when there is no
            // item at all.
            holder.titleView.setText(title != null && title.length() > 0 ? title : item != null ? item.url : "");
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionView != null) {
            String description = item != null ? item.description : null;
            boolean shown = description != null && description.length() > 0;
            // The text is cleared as well as hidden, because a recycled holder still carries the
            // last row's text.
            holder.descriptionView.setText(shown ? description : "");
            holder.descriptionView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.title_text);
            descriptionView = row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // The position is read at tap time, not bind time, so it stays right after rows
                // move.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
