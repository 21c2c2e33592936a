/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read whichever playlist
 * the adapter holds, and setPlaylist swaps that playlist and refreshes every row. Each row shows
 * the title and description of the item at its position, with the title's weight set by whether
 * the playlist marks that position as current. Click and context-menu callbacks are attached on
 * every bind and report the holder's position at the moment of the event.
 */
package com.weltavik.sdfasfawetqads;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout, the current track in bold. A tap on a row
 * and a long press, which opens the row's context menu, go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static final class RowHolder extends RecyclerView.ViewHolder {

		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// The row layout given to the constructor must contain views with the ids row_title
			// and row_description; they are looked up once per holder and reused on every bind.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws all rows. The adapter itself makes no other notify call, so if the current index
		// of the same Playlist changes, this must be called again for the bold row to move.
		notifyDataSetChanged();
	}

	/** The track of a row, or null. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows as an empty list rather than failing.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// isCurrentIndex is false for -1, so every title is normal until a track is chosen.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the tap happens, so a row that has moved since it was
				// bound reports where it is now.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
	}

	// Other names the screens call the members above by.
	public void updatePlaylist(Playlist playlist) { setPlaylist(playlist); }
}
