package com.Dordatra.dirchihaja;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, the location its files are found under, album, artist, cover art and
 * tracks. PlaylistFile saves and reads it; PlaylistExpander builds it from resource arrays.
 */
class Playlist {

	final String id;

	final String name;

	String location;

	String album;

	String artist;

	String coverArt;

	final List<AudioItem> items = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * A playlist saved in the app's files folder: a header (marker and save time) and then the
	 * playlist. open reads the header, readPlaylist the rest.
	 */
	static final class PlaylistFile {

		enum State {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		private static final int MARKER = 0x504c5331; // "PLS1"

		/**
		 * Set to CANCELLED from another thread, hence volatile.
		 */
		volatile State state = State.PENDING;

		long savedTimeMillis;

		private final Playlist playlist;

		private DataInputStream in;

		PlaylistFile() {
			this(null);
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * Only PENDING moves to RUNNING, so a cancel set before start stays in force.
		 */
		private void start() {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
		}

		/**
		 * A cancel is never overwritten, so a run that finishes or fails after it still reads as
		 * CANCELLED.
		 */
		private void end(State endState) {
			if (state != State.CANCELLED) {
				state = endState;
			}
		}

		// read the whole file, then its header; FileNotFoundException when there is none
		void open(Context context, String fname) throws IOException {
			start();
			try {
				// The file is read whole into memory and closed before parsing, so readPlaylist
				// never touches the file.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream file = context.openFileInput(fname);
				try {
					byte[] buffer = new byte[8192];
					// Stops early once cancelled; a truncated buffer can make the header read
					// throw, and end keeps CANCELLED.
					for (int n; (n = file.read(buffer)) > 0 && !isCancelled();) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					file.close();
				}
				in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
				if (in.readInt() != MARKER) {
					throw new IOException("Not a playlist file: " + fname);
				}
				savedTimeMillis = in.readLong();
			} catch (IOException e) {
				end(State.FAILED);
				throw e;
			}
		}

		// the playlist after the header read by open, or null once cancelled
		Playlist readPlaylist(Context context) throws IOException {
			// Needs open first; in is null until then.
			try {
				// Fields are read in exactly the order save writes them; a change must be made in
				// both.
				Playlist p = new Playlist(readString(), readString());
				p.location = readString();
				p.album = readString();
				p.artist = readString();
				p.coverArt = readString();
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					// Arguments are evaluated left to right, so they match save's title, path,
					// description, type.
					p.items.add(new AudioItem(readString(), readString(), readString(),
					        readString()));
				}
				end(State.FINISHED);
				// end keeps CANCELLED, so a cancel during the loop discards the partial playlist.
				return isCancelled() ? null : p;
			} catch (IOException e) {
				end(State.FAILED);
				throw e;
			}
		}

		/**
		 * Needs the playlist constructor; the no-argument one leaves playlist null.
		 */
		void save(Context context, String fname) throws IOException {
			start();
			try {
				// MODE_PRIVATE replaces any earlier file of this name.
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				        context.openFileOutput(fname, Context.MODE_PRIVATE)));
				try {
					out.writeInt(MARKER);
					out.writeLong(System.currentTimeMillis());
					writeString(out, playlist.id);
					writeString(out, playlist.name);
					writeString(out, playlist.location);
					writeString(out, playlist.album);
					writeString(out, playlist.artist);
					writeString(out, playlist.coverArt);
					out.writeInt(playlist.items.size());
					for (AudioItem item : playlist.items) {
						writeString(out, item.title);
						writeString(out, item.path);
						writeString(out, item.description);
						writeString(out, item.type);
					}
				} finally {
					// Closing flushes the buffer; a write error there also ends in FAILED.
					out.close();
				}
				end(State.FINISHED);
			} catch (IOException e) {
				end(State.FAILED);
				throw e;
			}
		}

		// a null string is kept as null
		private String readString() throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		/**
		 * A flag precedes each string so null and "" stay distinct; writeUTF throws for strings
		 * over 65535 encoded bytes.
		 */
		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}
	}

	/**
	 * Builds a playlist with one item per file name, its path resolved against the location.
	 */
	static final class PlaylistExpander {

		private final String id;

		private final String name;

		String location;

		String album;

		String artist;

		String coverArt;

		private String[] files;

		private String[] titles;

		private String[] descriptions;

		private String[] trackTypes;

		/**
		 * Cancelled from another thread, hence volatile.
		 */
		private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		boolean isPending() {
			return state == PlaylistFile.State.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFile.State.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistFile.State.CANCELLED;
		}

		void cancelExpansion() {
			state = PlaylistFile.State.CANCELLED;
		}

		/**
		 * All four arrays are indexed by position in files, so each needs at least files.length
		 * entries; call this before expand.
		 */
		PlaylistExpander initOrClear(String[] files, String[] titles, String[] descriptions,
		        String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		// the expanded playlist, or null once cancelled
		Playlist expand() {
			if (isPending()) {
				state = PlaylistFile.State.RUNNING;
			}
			Playlist p = new Playlist(id, name);
			p.location = location;
			p.album = album;
			p.artist = artist;
			p.coverArt = coverArt;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				String path = (location == null || location.length() == 0) ? files[i]
				        : location.endsWith("/") ? location + files[i] : location + "/" + files[i];
				p.items.add(new AudioItem(titles[i], path, descriptions[i], trackTypes[i]));
			}
			if (isCancelled()) {
				return null;
			}
			state = PlaylistFile.State.FINISHED;
			return p;
		}
	}
}
