/*
 * Drives the PlaylistManager service through Host, which starts each requested service and runs
 * the main looper, and checks the outcome by the local broadcasts recorded and by the status the
 * manager stores. Each test starts a request with startService, then blocks in Host.await until a
 * broadcast of the wanted action has been recorded. Because received returns the oldest match, a
 * test clears host.broadcasts before any request whose broadcast action was seen before. The
 * current playlist is a static shared with the manager, which Host's constructor resets before
 * each test.
 */
package com.Dordatra.dirchihaja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Extra key under which the manager's broadcasts carry their status, compared here as plain
   * names such as "NOT_FOUND".
   */
  private static final String STATUS = "com.Dordatra.dirchihaja.PlaylistManager.extra.STATUS";
  private Host host;

  @Before
  public void setUp() {
    // A fresh Host for each test, so the static current playlist and cache maps start cleared and
    // only this test's broadcasts are recorded.
    host = new Host();
    // One receiver for all five actions, so the recorded list keeps their arrival order across
    // actions.
    host.listen(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
        PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
        PlaylistManager.BROADCAST_PLAYLIST_SAVED, PlaylistManager.BROADCAST_ERROR);
  }

  /**
   * Builds an explicit request from an action suffix; for example "SAVE" becomes the manager's
   * action prefix followed by "action.SAVE". fname may be null or empty, as the cancel and
   * empty-name cases use.
   */
  private static Intent request(String action, String fname) {
    return new Intent(PlaylistManager.getActionPrefix() + "action." + action)
        .setClass(org.robolectric.RuntimeEnvironment.getApplication(), PlaylistManager.class)
        .putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME", fname);
  }

  /**
   * A two-item playlist with a null artist and an empty description, so the round trip covers both
   * null and empty fields.
   */
  private Playlist playlist() {
    Playlist p = new Playlist("id1", "Name");
    p.location = "http://127.0.0.1/a/";
    p.album = "Album";
    p.artist = null;
    p.coverArt = "cover.png";
    p.items.add(new AudioItem("One", "http://127.0.0.1/a/1.mp3", "first", "audio/mpeg"));
    p.items.add(new AudioItem("Two", "http://127.0.0.1/a/2.m3u", "", "audio/x-mpegurl"));
    return p;
  }

  /**
   * Waits for the first recorded broadcast of the action and returns its status extra; an older
   * broadcast of the same action still in the list would be returned instead of the new one.
   */
  private String statusOf(String broadcast) {
    return host.await(broadcast).getStringExtra(STATUS);
  }

  @Test
  public void savedPlaylistIsLoadedBackWhole() {
    Playlist saved = playlist();
    PlaylistManager.setCurrentPlaylist(saved);
    // The save works on the static current playlist set just above.
    host.app.startService(request("SAVE", "p1"));
    host.await(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));

    // Clearing the static first means the playlist checked below can only have come from the file.
    PlaylistManager.setCurrentPlaylist(null);
    host.app.startService(PlaylistManager.createLoadIntent(host.app, "p1"));
    Intent loaded = host.await(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    assertEquals("id1", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(host.app));
    Playlist p = PlaylistManager.getCurrentPlaylist();
    // Compares all six header fields in one array, so a failure shows them together; the artist
    // must come back null, not empty.
    assertArrayEquals(new String[] {"id1", "Name", "http://127.0.0.1/a/", "Album", null, "cover.png"},
        new String[] {p.id, p.name, p.location, p.album, p.artist, p.coverArt});
    assertEquals(2, p.items.size());
    for (int i = 0; i < 2; i++) {
      AudioItem a = saved.items.get(i);
      AudioItem b = p.items.get(i);
      assertArrayEquals(new String[] {a.title, a.path, a.description, a.type},
          new String[] {b.title, b.path, b.description, b.type});
    }
  }

  @Test
  public void loadReportsMissingUnreadableStaleAndUnnamedFiles() throws Exception {
    host.app.startService(PlaylistManager.createLoadIntent(host.app, "missing"));
    assertEquals("NOT_FOUND", statusOf(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));

    try (FileOutputStream out = host.app.openFileOutput("garbage", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes());
    }
    // Without this clear, statusOf would return the NOT_FOUND broadcast again.
    host.broadcasts.clear();
    host.app.startService(PlaylistManager.createLoadIntent(host.app, "garbage"));
    assertEquals("ERROR_LOADING", statusOf(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));

    PlaylistManager.setCurrentPlaylist(playlist());
    host.app.startService(request("SAVE", "old"));
    host.await(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    // Sleeping 20 ms makes the saved file older than the 10 ms maximum age passed below, so the
    // load is refused as STALE.
    Thread.sleep(20);
    host.broadcasts.clear();
    host.app.startService(PlaylistManager.createLoadIntent(host.app, "old")
        .putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
    assertEquals("STALE", statusOf(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));

    host.broadcasts.clear();
    // An empty name is reported on BROADCAST_ERROR rather than on the not-loaded action.
    host.app.startService(PlaylistManager.createLoadIntent(host.app, ""));
    assertEquals("ERROR_LOADING", statusOf(PlaylistManager.BROADCAST_ERROR));
  }

  @Test
  public void expandBuildsOneItemPerFileAndSavesIt() {
    Playlist base = new Playlist("bundled", "Sample tracks");
    base.location = "http://127.0.0.1:8642/audio";
    base.album = "Samples";
    PlaylistManager.setCurrentPlaylist(base);
    // Expands the base playlist from four parallel resource arrays and saves the result under
    // "expanded".
    host.app.startService(PlaylistManager.createExpandIntent(host.app, R.array.playlist_files,
        R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types,
        "expanded"));
    host.await(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    Playlist p = PlaylistManager.getCurrentPlaylist();
    assertEquals("bundled", p.id);
    assertEquals("Samples", p.album);
    // The base playlist's id and album survive, and the four items come from the arrays.
    assertEquals(4, p.items.size());
    // The expanded playlist is the very object held in AudioService's static playlist field.
    assertSame(p, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    AudioItem last = p.items.get(3);
    assertArrayEquals(new String[] {"All tracks", "http://127.0.0.1:8642/audio/all.m3u",
        "The three tracks in a row", "audio/x-mpegurl"},
        new String[] {last.title, last.path, last.description, last.type});
    // Saving follows expansion, so this second wait must finish before the file can be checked.
    host.await(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    assertTrue(host.app.getFileStreamPath("expanded").exists());
  }

  @Test
  public void expandAndSaveWithoutAPlaylistOrNameFail() {
    host.app.startService(PlaylistManager.createExpandIntent(host.app, R.array.playlist_files,
        R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, ""));
    assertEquals("ERROR_EXPANDING", statusOf(PlaylistManager.BROADCAST_ERROR));

    host.broadcasts.clear();
    // Host cleared the current playlist, so this save has nothing to write.
    host.app.startService(request("SAVE", "nothing"));
    assertEquals("ERROR_SAVING", statusOf(PlaylistManager.BROADCAST_ERROR));

    PlaylistManager.setCurrentPlaylist(playlist());
    host.broadcasts.clear();
    host.app.startService(request("SAVE", ""));
    assertEquals("ERROR_SAVING", statusOf(PlaylistManager.BROADCAST_ERROR));
    // The failed save left no file behind.
    assertFalse(host.app.getFileStreamPath("nothing").exists());
  }

  @Test
  public void cancelEndsLoadAndExpandAsCancelled() {
    PlaylistManager.setCurrentPlaylist(playlist());
    for (String action : new String[] {"LOAD", "EXPAND"}) {
      // The request waits on the worker thread while the cancel arrives on the main thread.
      ServiceController<PlaylistManager> manager =
          Robolectric.buildService(PlaylistManager.class).create();
      // Pausing the looper stored in mServiceLooper holds the first request until the cancel has
      // been delivered.
      ShadowLooper worker =
          shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper"));
      worker.pause();
      // Both requests go straight to this controller, not through startService, so Host never runs
      // them; start ids 1 and 2 keep their order.
      manager.withIntent(request(action, "p")).startCommand(0, 1);
      manager.withIntent(request("CANCEL", null)).startCommand(0, 2);
      worker.unPause();
      // Cleared so this pass cannot be answered by the previous pass's cancel broadcast.
      host.broadcasts.clear();
      assertEquals("CANCELLED_" + action + "ING", statusOf(PlaylistManager.BROADCAST_ERROR));
      worker.idle();
      shadowOf(Looper.getMainLooper()).idle();
      // Exactly one broadcast after both loopers drain, so the cancelled request sends no second
      // result.
      assertEquals(1, host.broadcasts.size());
      // The stored status matches the broadcast, for example "CANCELLED_" + "LOAD" + "ING" gives
      // CANCELLED_LOADING.
      assertEquals("CANCELLED_" + action + "ING", PlaylistManager.getStatus(host.app).name());
    }
  }

  @Test
  public void statusReadersReadTheStoredStatus() {
    String prefix = PlaylistManager.getActionPrefix();
    // The preferences file is named by the action prefix without its final character.
    android.content.SharedPreferences prefs = host.app.getSharedPreferences(
        prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
    // With nothing stored, the status reads as UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(host.app));
    // commit writes synchronously, so each reader below sees the value just put.
    prefs.edit().putString("STATUS", "EXPANDING").commit();
    assertTrue(PlaylistManager.isExpanding(host.app));
    assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
    // EXPANDING counts both as loading and as saving.
    assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
    prefs.edit().putString("STATUS", "LOADING").commit();
    assertFalse(PlaylistManager.isExpanding(host.app));
    assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
    assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
    prefs.edit().putString("STATUS", "SAVING").commit();
    assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
    // No error broadcast was recorded while the readers ran.
    assertNull(host.received(PlaylistManager.BROADCAST_ERROR));
  }
}
