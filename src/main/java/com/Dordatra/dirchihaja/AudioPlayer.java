/*
 * Ties the playlist grid to the playlist, cache and playback services. onCreate registers for
 * PlaylistManager broadcasts before it asks for the saved playlist. A NOT_LOADED reply starts
 * expansion of the bundled playlist, and any other reply reloads the grid from PlaylistManager's
 * current playlist. AudioCacheService is both started and bound, and cacheService stays null until
 * the binding connects. A tap opens the progress dialog, then runs a metadata lookup thread and an
 * AudioLoader load side by side. Both report back on the UI thread through the runnable and
 * callback classes.
 */
package com.Dordatra.dirchihaja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The player: shows the playlist in a grid, plays a tapped track and shows its info (dialog 2,
 * after the progress dialog 3), and offers a long-pressed track's download actions (dialog 1).
 */
public class AudioPlayer extends Activity {

	/**
	 * The playlist's file in the app's files folder.
	 */
	static final String PLAYLIST_FILE = "playlist";

	/**
	 * The download cache's file.
	 */
	static final String CACHE_FILE = "audio_cache";

	/**
	 * Shared by the show and cancel methods, so cancel removes exactly the notification that was
	 * shown.
	 */
	private static final int NOTIFICATION_ID = 1;

	// BEGIN ----- the shown track, written by the detail and load callbacks
	String trackTitle = "";

	String trackArtist = "";

	String trackAlbum = "";

	String trackGenre = "";

	String trackComment = "";

	String trackPath = "";

	/**
	 * Cleared by showTrack on every tap.
	 */
	boolean trackInfoReady;

	String loadErrorMessage;

	// END ----- the shown track

	private final AudioLoader audioLoader = new AudioLoader();

	private final TrackAdapter adapter = new TrackAdapter();

	/**
	 * Null until the first playlist broadcast; until then the adapter reports zero rows.
	 */
	private Playlist playlist;

	// the long-pressed track of dialog 1
	private AudioItem selectedItem;

	/**
	 * Null before the binding connects and after a disconnect; showTrack and cacheAction check it
	 * before each use.
	 */
	private CacheCallbacks cacheService;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On NOT_LOADED the bundled playlist is expanded; LOADED and EXPANDED both refresh the
			// grid.
			if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				refreshPlaylistPager();
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only because the service returns a CacheBinder within this process,
			// so the binder is the object itself.
			cacheService = ((CacheBinder<CacheCallbacks>) service).getService();
			// Runs on the main thread right after the assignment, so no click can reach the
			// service before the file is selected.
			cacheService.selectFile(CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		RecyclerView grid = findViewById(R.id.grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request is sent, so the reply cannot arrive unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

		// Started as well as bound, so unbinding in onDestroy alone does not end the service.
		startService(new Intent("com.Dordatra.dirchihaja.AudioCache.action.START", null, this,
		        AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no playlist broadcast reaches an activity that is being
		// destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	// first run: the bundled playlist is expanded from resources and saved
	private void expandPlaylist() {
		Playlist p = new Playlist(getString(R.string.playlist_id),
		        getString(R.string.playlist_name));
		p.location = getString(R.string.playlist_location);
		p.album = getString(R.string.playlist_album);
		p.artist = getString(R.string.playlist_artist);
		p.coverArt = getString(R.string.playlist_cover_art);
		PlaylistManager.setCurrentPlaylist(p);
		startService(PlaylistManager.createExpandIntent(this, R.array.playlist_files,
		        R.array.playlist_titles, R.array.playlist_descriptions,
		        R.array.playlist_track_types, PLAYLIST_FILE));
	}

	void refreshPlaylistPager() {
		// Rebinds every row, so the selected mark follows the current trackPath as well.
		playlist = PlaylistManager.getCurrentPlaylist();
		adapter.notifyDataSetChanged();
	}

	void statusBarNotificationShow() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
		        new NotificationCompat.Builder(this, "audio_cache")
		                .setSmallIcon(android.R.drawable.ic_media_play)
		                .setContentTitle(trackTitle).setContentText(trackArtist).build());
	}

	void statusBarNotificationCancel() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	// a tapped track: its info is looked up and shown while it is loaded and played
	void showTrack(final AudioItem item) {
		// Cleared before the progress dialog opens for the new track.
		trackInfoReady = false;
		showDialog(3);
		// The playlist path is the cache key. When the service reports it cached, the local copy
		// replaces it as the source for both the lookup and the load.
		final String source = (cacheService != null && cacheService.isItemCached(item.path))
		        ? cacheService.getItemPath(item.path) : item.path;
		// The lookup runs on its own thread alongside AudioLoader's thread; neither waits for the
		// other.
		new Thread(new Runnable() {
			@Override
			public void run() {
				lookUpTrackInfo(item, source);
			}
		}).start();
		audioLoader.load(source, item.type, new AudioPlayerLoadListener(this, item));
	}

	// on a worker thread; the result goes to the UI thread
	private void lookUpTrackInfo(final AudioItem item, String source) {
		// An M3U list is not a media file, so the retriever is skipped.
		if (AudioLoader.PLAYLIST_TYPE.equals(item.type)) {
			runOnUiThread(new ShowTrackRunnable(this, item));
			return;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A source the retriever cannot open throws a RuntimeException, which shows the error
			// runnable instead.
			retriever.setDataSource(source, new HashMap<String, String>());
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// Null when all three tags are missing, so the callback gets the nothing-found case
			// instead of an empty TrackInfo.
			final TrackInfo info = (artist == null && album == null && genre == null) ? null
			        : new TrackInfo(artist, album, genre);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AudioPlayerDetailCallback(AudioPlayer.this, item).onTrackInfo(info);
				}
			});
		} catch (RuntimeException e) {
			runOnUiThread(new ShowTrackErrorRunnable(this));
		} finally {
			try {
				// Runs in finally, so the retriever is released on success and on failure alike.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	// plays the first entry that loaded, or names what failed
	void loaded(AudioItem item, LoadedPlaylist p) {
		// Only the first entry plays; an M3U listing five URLs starts the first of them. With no
		// entries the stored error message is shown.
		if (p != null && !p.entries.isEmpty()) {
			// The entry travels as the intent's data URI, and AudioService releases any current
			// player before it uses it.
			startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(p.entries.get(0)), this,
			        AudioService.class));
		} else {
			Toast.makeText(this, loadErrorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// The long-click sets selectedItem before it calls showDialog(1), so it is set here.
			return new AlertDialog.Builder(this).setTitle(selectedItem.title)
			        .setItems(R.array.cache_actions, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
					        cacheAction(which, selectedItem.path);
				        }
			        }).create();
		case 2:
			// The empty message makes sure the dialog has a message view, which onPrepareDialog
			// fills on each show.
			return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage("")
			        .setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
					        startService(new Intent(AudioService.ACTION_STOP, null,
					                AudioPlayer.this, AudioService.class));
				        }
			        }).create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading_track));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onCreateDialog builds each dialog once and the dialog is then reused, so its title and
		// details are refreshed here every time it opens.
		if (id == 1) {
			dialog.setTitle(selectedItem.title);
		} else if (id == 2) {
			dialog.setTitle(trackTitle);
			((AlertDialog) dialog).setMessage(getString(R.string.track_details, trackArtist,
			        trackAlbum, trackGenre, trackComment, trackPath));
		}
	}

	// the choice of dialog 1 for the track with the given source
	private void cacheAction(int which, String key) {
		if (cacheService == null) {
			return;
		}
		// Follows the order of R.array.cache_actions: 0 downloads, 1 cancels, and any other index
		// deletes the cached file.
		if (which == 0) {
			cacheService.download(key);
		} else if (which == 1) {
			cacheService.cancelDownload(key);
		} else {
			cacheService.deleteCacheFile(key);
		}
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder {

		final TextView title;

		final TextView description;

		TrackHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
		}
	}

	// the tracks of the playlist, the shown one marked
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext())
			        .inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			// Only called for positions below getItemCount, which is zero while playlist is null.
			final AudioItem item = playlist.items.get(position);
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			holder.itemView.setSelected(item.path.equals(trackPath));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTrack(item);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Kept in a field because onCreateDialog and onPrepareDialog read it later.
					selectedItem = item;
					showDialog(1);
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {
			return (playlist != null) ? playlist.items.size() : 0;
		}
	}
}
