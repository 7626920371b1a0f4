/*
 * Feeds a RecyclerView from the Playlist held in the public playlist field. getItemCount and
 * onBindViewHolder read that field on each layout, so replacing it through setPlaylist is what
 * makes every row rebind. Row listeners are attached once when a holder is made. They look up the
 * holder's position only when the event fires and pass it to the two listener interfaces.
 */
package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: the track title, and on the current track the player state. A tap and the
 * long-press context menu go to the listeners with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onPlaylistContextMenu(ContextMenu menu, int position);
    }

    /**
     * This field is public and read at bind time, so assigning it directly skips the rebind that
     * setPlaylist triggers.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context,
                           ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener,
                           Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with the parent so it gets the parent's layout params, but it is
        // not attached, because RecyclerView adds it itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so a moved row reports its current index. It
                // is RecyclerView.NO_POSITION (-1) while the holder is being removed or a full
                // change awaits layout.
                clickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onPlaylistContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(item == null ? "" : item.title);
        // Typeface and visibility are set in both cases because rows are reused; otherwise a
        // recycled row that was current would stay bold and keep its state label.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.state.setText(current ? playlist.playerState.name() : "");
        // GONE, not INVISIBLE, so rows that are not current leave no space for the label.
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never called and never reads it.
        return playlist == null ? 0 : playlist.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.playlist_item_title);
            state = (TextView) view.findViewById(R.id.playlist_item_state);
        }
    }
}
