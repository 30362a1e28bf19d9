/*
 * Binds each track of the current Playlist to an audio_list_row. The current row is drawn bold,
 * with a pause or play icon taken from the playlist's playback state. Row clicks and context-menu
 * requests go to the two listeners with the row's adapter position.
 */
package com.lorvonix.martin;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, and a play or pause mark on the current row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
			state = view.findViewById(R.id.row_state);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * May be null, in which case the list shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new list may differ in any way.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
		holder.itemView.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					// The position is read when the click happens, so it follows moves made since
					// binding; it is RecyclerView.NO_POSITION (-1) for a row being removed.
					clickListener.onItemClick(holder.getAdapterPosition());
				}
			}
		);
		holder.itemView.setOnCreateContextMenuListener(
			new View.OnCreateContextMenuListener() {
				@Override
				public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
					// Reads the position when the menu opens, as the click listener does.
					contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
				}
			}
		);
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Assumes a non-null playlist, which holds because getItemCount is 0 without one.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);

		// Compared with the current index at bind time, so a change of current track needs a
		// rebind before the bold mark moves.
		boolean current = position == playlist.getCurrentIndex();
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Paused shows the pause icon and any other non-stopped state the play icon. Otherwise the
		// image is cleared, because holders are reused for other rows.
		if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(R.drawable.ic_pause);
		}
		else if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
			holder.state.setImageResource(R.drawable.ic_play);
		}
		else {
			holder.state.setImageDrawable(null);
		}
	}
}
