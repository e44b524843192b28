/*
 * Runs the AudioPlayer activity under Robolectric against a local server on a fixed port. The
 * server holds the /audio/river.mp3 body behind the gate latch, and its files map can be changed
 * mid-test. The media player and metadata shadows stand in for decoding: each created MediaPlayer
 * is collected, and each track URL gets media info so it can be prepared. Tests tap or long-press
 * grid items, then wait on player fields, dialogs, toasts, notifications or cache state.
 */
package com.Dordatra.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

  /**
   * The port is fixed because the expanded playlist's item paths, checked against MORNING, point
   * at this address.
   */
  private static final String LOCATION = "http://127.0.0.1:8642/audio/";
  private static final String MORNING = LOCATION + "morning.mp3";
  /**
   * The files map stays readable by the server, so a test can remove or replace a file between
   * requests.
   */
  private final Map<String, String[]> files = new HashMap<>();
  private final CountDownLatch gate = new CountDownLatch(1);
  private final List<MediaPlayer> players = new ArrayList<>();
  private Host host;
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    files.put("/audio/morning.mp3", new String[] {"audio/mpeg", "ID3 morning"});
    // 9 characters repeated 4000 times make a 36000-byte body. This is the path tied to the gate,
    // so its download stays in progress until the latch opens.
    files.put("/audio/river.mp3", new String[] {"audio/mpeg", "ID3 river".repeat(4000)});
    files.put("/audio/all.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\nmorning.mp3\nriver.mp3\n"});
    server = Host.serve(8642, files, gate, "/audio/river.mp3");
    // Every MediaPlayer the app creates is appended, so players.get(0) is the first one.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // Each registered source gets a 1000 ms duration and no preparation delay, which lets the
    // shadow prepare and play it.
    for (String name : new String[] {"morning.mp3", "river.mp3", "night.ogg"}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCATION + name),
          new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
  }

  @After
  public void tearDown() {
    gate.countDown();
    server.stop(0);
  }

  /**
   * Returns once the grid shows at least one child, after the playlist has been loaded or
   * expanded.
   */
  private AudioPlayer start() {
    AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class).setup().get();
    host.runUntil("the playlist grid", () -> grid(player).getChildCount() > 0);
    return player;
  }

  private static RecyclerView grid(AudioPlayer player) {
    return player.findViewById(R.id.grid);
  }

  private static List<String> titles(AudioPlayer player) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < grid(player).getChildCount(); i++) {
      titles.add(((TextView) grid(player).getChildAt(i).findViewById(R.id.title)).getText().toString());
    }
    return titles;
  }

  /**
   * Checks that the dialog with id 3 appears while the track-info lookup runs and is gone once
   * trackInfoReady is set.
   */
  private void tap(AudioPlayer player, int track) {
    grid(player).getChildAt(track).performClick();
    assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog);
    host.runUntil("the track info", () -> player.trackInfoReady);
    assertNull(shadowOf(player).getDialogById(3));
  }

  @Test
  public void firstStartExpandsAndSavesThePlaylistNextStartLoadsIt() {
    AudioPlayer player = start();
    assertEquals(List.of("Morning", "River", "Night", "All tracks"), titles(player));
    assertEquals("Birds at dawn", ((TextView) grid(player).getChildAt(0)
        .findViewById(R.id.description)).getText().toString());
    // The first start expands the playlist from resources, and the test waits for its save to
    // finish.
    host.runUntil("the save", () -> PlaylistManager.getStatus(player) == PlaylistStatus.SAVED);
    assertEquals(MORNING, PlaylistManager.getCurrentPlaylist().items.get(0).path);

    // Clearing the current playlist makes the next activity read the saved file, which reports
    // FRESH.
    PlaylistManager.setCurrentPlaylist(null);
    AudioPlayer next = start();
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(next));
    assertEquals(titles(player), titles(next));
  }

  @Test
  @Config(qualifiers = "w640dp-h480dp")
  public void gridColumnsFollowTheBaseGridWidth() {
    AudioPlayer player = start();
    host.runUntil("four columns",
        () -> ((ColumnGridLayoutManager) grid(player).getLayoutManager()).spanCount == 4);
    host.runUntil("the layout", () -> !grid(player).isLayoutRequested());
    assertEquals(grid(player).getChildAt(0).getTop(), grid(player).getChildAt(3).getTop());
    assertEquals(480, grid(player).getChildAt(3).getLeft());
    RecyclerView grid = grid(player);
    // Detaching and re-attaching the grid forces a new layout, and the column count must come out
    // the same.
    ViewGroup parent = (ViewGroup) grid.getParent();
    parent.removeView(grid);
    parent.addView(grid);
    host.runUntil("the layout again", () -> !grid.isLayoutRequested());
    assertEquals(4, ((ColumnGridLayoutManager) grid.getLayoutManager()).spanCount);
  }

  @Test
  public void tappedTrackShowsItsInfoAndPlaysUntilStopped() {
    // The metadata shadow returns these values for MORNING, and they become the artist, album and
    // genre fields.
    ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
    ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
    ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_GENRE, "Field");
    AudioPlayer player = start();
    tap(player, 0);
    assertEquals(List.of("Morning", "Wren", "Dawn", "Field", MORNING), List.of(player.trackTitle,
        player.trackArtist, player.trackAlbum, player.trackGenre, player.trackPath));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Morning", shadowOf(dialog).getTitle().toString());
    assertTrue(shadowOf(dialog).getMessage().toString().contains("Artist: Wren"));
    // Only the tapped item is marked selected.
    assertTrue(grid(player).getChildAt(0).isSelected());
    assertFalse(grid(player).getChildAt(1).isSelected());
    NotificationManager notifications =
        (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals("Morning", shadowOf(notifications).getAllNotifications().get(0)
        .extras.getString("android.title"));

    host.runUntil("playback", () -> !players.isEmpty() && players.get(0).isPlaying());
    assertEquals(DataSource.toDataSource(MORNING), shadowOf(players.get(0)).getDataSource());
    // The dialog's positive button stops playback, and the player ends in the END state.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.runUntil("the stop",
        () -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
  }

  @Test
  public void trackWithoutInfoOrWithAFailedLookupIsStillShownOrReported() {
    AudioPlayer player = start();
    tap(player, 1);
    // River has no metadata registered, so those fields come back as empty strings, not null, and
    // the dialog still shows.
    assertEquals(List.of("River", "", "", ""),
        List.of(player.trackTitle, player.trackArtist, player.trackAlbum, player.trackGenre));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());

    // A failing lookup still shows the progress dialog first, then replaces the info dialog with a
    // toast.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(LOCATION + "night.ogg"),
        new IllegalArgumentException("unreadable"));
    grid(player).getChildAt(2).performClick();
    assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog);
    host.runUntil("the error toast", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(player).getDialogById(3));
  }

  @Test
  public void playlistTrackIsShownPlainAndPlaysItsFirstEntry() {
    AudioPlayer player = start();
    // The stale value proves that tapping a playlist track resets the artist to "".
    player.trackArtist = "earlier";
    tap(player, 3);
    assertEquals(List.of("All tracks", "", LOCATION + "all.m3u"),
        List.of(player.trackTitle, player.trackArtist, player.trackPath));
    host.runUntil("playback", () -> !players.isEmpty() && players.get(0).isPlaying());
    // The playlist's first entry, morning.mp3, is what gets played.
    assertEquals(DataSource.toDataSource(MORNING), shadowOf(players.get(0)).getDataSource());
  }

  @Test
  public void playlistThatCannotBeReadOrIsEmptyIsNamedInAToast() {
    AudioPlayer player = start();
    // With the file removed, the server has nothing to return for the playlist, and the toast
    // names its URL.
    files.remove("/audio/all.m3u");
    tap(player, 3);
    host.runUntil("the -1 toast", () -> (LOCATION + "all.m3u").equals(ShadowToast.getTextOfLatestToast()));

    // A playlist with only its header has no entries. The toast is reset and loadErrorMessage is
    // cleared so this second toast is a new one.
    files.put("/audio/all.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n"});
    ShadowToast.reset();
    player.loadErrorMessage = null;
    tap(player, 3);
    host.runUntil("the -3 toast", () -> (LOCATION + "all.m3u").equals(ShadowToast.getTextOfLatestToast()));
    // Neither failing playlist created a MediaPlayer.
    assertTrue(players.isEmpty());
  }

  @Test
  public void longPressDownloadsCancelsAndDeletesATrack() {
    AudioPlayer player = start();
    AudioCacheService cache = host.cacheService;
    // The test waits for the cache map to be registered before sending any download.
    host.runUntil("the cache file", () -> AudioCacheService.getMap(AudioPlayer.CACHE_FILE) != null);

    grid(player).getChildAt(0).performLongClick();
    AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Morning", shadowOf(choice).getTitle().toString());
    // The long-press dialog offers download, cancel and delete as items 0, 1 and 2.
    shadowOf(choice).clickOnItem(0);
    host.runUntil("the download", () -> cache.isItemCached(MORNING));
    File file = new File(cache.getItemPath(MORNING));
    assertTrue(file.exists());

    // the player looks up and plays the downloaded file
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    tap(player, 0);
    host.runUntil("playback", () -> !players.isEmpty() && players.get(0).isPlaying());
    assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(0)).getDataSource());

    grid(player).getChildAt(1).performLongClick();
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    String river = LOCATION + "river.mp3";
    // River's body is held at the gate, so its download stays in DOWNLOADING until the cancel
    // below.
    host.runUntil("the river download",
        () -> cache.getCacheItem(river).state == CacheItem.State.DOWNLOADING);
    grid(player).getChildAt(1).performLongClick();
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
    host.runStartedServices(); // the cancel, before the rest of the file can come
    gate.countDown();
    host.runUntil("the cancel", () -> cache.getCacheItem(river).state == CacheItem.State.CANCELLED);
    assertFalse(cache.isItemCached(river));
    assertFalse(new File(cache.getItemPath(river)).exists());

    // Item 2 deletes the cached morning file, both on disk and in the cache.
    grid(player).getChildAt(0).performLongClick();
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
    host.runUntil("the delete", () -> !cache.isItemCached(MORNING));
    assertFalse(file.exists());
  }
}
