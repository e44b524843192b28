/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. The server picks a free
 * port, and the tests hold the /slow.mp3 body behind the gate latch until they count it down. Each
 * test calls service methods or starts service intents, then polls item state or waits for
 * broadcasts that the Host collects by action. setUp opens the cache file "cache" and clears the
 * broadcasts, so each test sees only its own. Keys are full URLs built from base.
 */
package com.Dordatra.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Tests append a name to these prefixes, such as "DOWNLOADED" for an action or "TO_PATH" for an
   * extra, to match what the service sends.
   */
  private static final String BROADCAST = "com.Dordatra.dirchihaja.AudioCache.broadcast.";
  private static final String EXTRA = "com.Dordatra.dirchihaja.extra.";
  /**
   * Maps a request path to its content type and its body.
   */
  private final Map<String, String[]> files = new HashMap<>();
  private final CountDownLatch gate = new CountDownLatch(1);
  private Host host;
  private HttpServer server;
  private AudioCacheService cache;
  private String base;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    cache = host.cacheService;
    files.put("/a.mp3", new String[] {"audio/mpeg", "first track"});
    files.put("/b.mp3", new String[] {"audio/mpeg", "second track"});
    files.put("/page.mp3", new String[] {"text/html", "<html>not found</html>"});
    // "slow" has 4 characters, so 10000 copies make a 40000-byte body. The cancel test needs a
    // download that is still running when it checks progress.
    files.put("/slow.mp3", new String[] {"audio/mpeg", "slow".repeat(10000)});
    // Port 0 lets the system choose a free port, and base is then built from the port actually
    // bound.
    server = Host.serve(0, files, gate, "/slow.mp3");
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // Each action is registered before any request, so a broadcast sent early can still be found
    // by host.await.
    for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
        "ERROR", "LOADED", "SAVED"}) {
      host.listen(BROADCAST + name);
    }
    cache.selectFile("cache");
    // Broadcasts from this setup would otherwise show up in statesOf and in the tests' awaits.
    host.await(BROADCAST + "ERROR"); // no such file yet
    host.broadcasts.clear();
  }

  @After
  public void tearDown() {
    // This frees any handler still waiting on the latch before the server stops. A second
    // countDown, after a test has already opened the latch, has no effect.
    gate.countDown();
    server.stop(0);
  }

  /**
   * Waits until the item leaves QUEUED and DOWNLOADING, so the result can be DOWNLOADED or ERROR.
   * Callers check which one they got.
   */
  private String download(String path) {
    String key = base + path;
    assertTrue(cache.download(key));
    host.runUntil(path, () -> {
      CacheItem.State state = cache.getCacheItem(key).state;
      return state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING;
    });
    return key;
  }

  /**
   * Returns the STATUS_CHANGE values for one key in the order they were broadcast, skipping other
   * keys and other actions.
   */
  private List<String> statesOf(String key) {
    List<String> states = new ArrayList<>();
    for (Intent intent : host.broadcasts) {
      if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
        states.add(intent.getStringExtra(EXTRA + "STATUS"));
      }
    }
    return states;
  }

  @Test
  public void downloadWritesTheFileUnderTheCacheFolderAndSavesTheCache() throws Exception {
    String key = download("/a.mp3");
    // The expected list pins both the order of the states and that no extra state was broadcast.
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statesOf(key));
    File file = new File(cache.getItemPath(key));
    assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
    assertEquals("first track", new String(Files.readAllBytes(file.toPath())));
    assertTrue(cache.isItemCached(key));
    assertEquals(file.getPath(), host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    // The download ran with the service in the foreground, under the download notification's id.
    assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
    host.await(BROADCAST + "SAVED");
    assertTrue(host.app.getFileStreamPath("cache").exists());

    // A second request for a key that is already cached is still accepted. It answers with
    // ALREADY_IN_CACHE and the same path, and the service leaves the foreground.
    assertTrue(cache.download(key));
    assertEquals(file.getPath(), host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void withoutNetworkDownloadFailsAndDeleteStillWorks() {
    String key = download("/a.mp3");
    File file = new File(cache.getItemPath(key));
    ConnectivityManager connectivity =
        (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, the next download is refused before any item is created.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertFalse(cache.download(base + "/b.mp3"));
    assertFalse(cache.hasItem(base + "/b.mp3"));
    assertTrue(shadowOf(cache).isForegroundStopped());

    // Deleting needs no network, so it still succeeds with the network gone.
    assertTrue(cache.deleteCacheFile(key));
    assertEquals(file.getPath(), host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(file.exists());
  }

  @Test
  public void refusedTypeAndHttpErrorEndInError() {
    // The server answers this path as text/html, and the error message names that type.
    String page = download("/page.mp3");
    assertEquals(CacheItem.State.ERROR, cache.getCacheItem(page).state);
    Intent error = host.await(BROADCAST + "ERROR");
    assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
    assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    host.broadcasts.clear();
    // The files map has no entry for /missing.mp3, and the expected error message mentions 404.
    String missing = download("/missing.mp3");
    assertEquals(CacheItem.State.ERROR, cache.getCacheItem(missing).state);
    assertTrue(host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    assertFalse(cache.isItemCached(missing));
  }

  @Test
  public void autoplaySendsItsIntentOnceDownloaded() {
    Intent play = new Intent("test.AUTOPLAY");
    PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE);
    // The PendingIntent is the fourth argument. The test waits for any broadcast to the app and
    // checks that the first one is this intent.
    assertTrue(cache.download(base + "/b.mp3", false, true, autoplay));
    host.runUntil("the autoplay", () -> !shadowOf(host.app).getBroadcastIntents().isEmpty());
    assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void cancelStopsARunningDownload() {
    String key = base + "/slow.mp3";
    assertTrue(cache.download(key));
    NotificationManager notifications =
        (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The test waits until the notification shows a progress of 20000 against the 40000-byte body,
    // so the download is partly done and still blocked on the gate.
    host.runUntil("the progress", () -> {
      Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
      return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 20000;
    });
    assertEquals(CacheItem.State.DOWNLOADING, cache.getCacheItem(key).state);
    // The notification text is the name of the local file being written.
    assertEquals(new File(cache.getItemPath(key)).getName(), shadowOf(notifications)
        .getNotification(R.id.audio_download_notification).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    cache.cancelDownload(key);
    // The cancel intent is run before the latch opens, so the rest of the body cannot arrive
    // first.
    host.runStartedServices();
    gate.countDown();
    host.runUntil("the cancel", () -> cache.getCacheItem(key).state == CacheItem.State.CANCELLED);
    // A cancelled download leaves no file behind and no cached entry.
    assertFalse(new File(cache.getItemPath(key)).exists());
    assertFalse(cache.isItemCached(key));
  }

  @Test
  public void deleteRemovesTheFileOrReportsWhyItCannot() throws Exception {
    String key = download("/a.mp3");
    File file = new File(cache.getItemPath(key));
    // The service is started with the DELETE action and the key in the FROM_URI extra, instead of
    // being called directly.
    Intent delete = new Intent("com.Dordatra.dirchihaja.AudioCache.action.DELETE")
        .setClass(host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key);
    host.app.startService(delete);
    assertEquals(file.getPath(), host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(file.exists());
    assertFalse(cache.isItemCached(key));

    String other = download("/b.mp3");
    // The downloaded file is swapped for a folder that still has something inside it.
    File stuck = new File(cache.getItemPath(other));
    stuck.delete();
    assertTrue(new File(stuck, "inside").mkdirs()); // a folder with something in it won't go
    host.broadcasts.clear();
    // The request is still accepted. The failure comes later as an ERROR broadcast naming the
    // path, and the item stays cached.
    assertTrue(cache.deleteCacheFile(other));
    assertEquals("Unable to delete " + stuck.getPath(),
        host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    assertTrue(cache.isItemCached(other));
  }

  @Test
  public void selectFileSavesTheCurrentMapAndLoadsTheSavedOneBackWhole() {
    String key = download("/a.mp3");
    String path = cache.getItemPath(key);
    host.broadcasts.clear();
    cache.selectFile("second");
    // Switching files first saves the current map under its own name, "cache".
    assertEquals("cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
    host.await(BROADCAST + "ERROR"); // "second" does not exist yet
    assertFalse(cache.hasItem(key));

    // With the in-memory map dropped, the next selectFile has to read "cache" from disk.
    AudioCacheService.registerMap("cache", null); // as in a new process
    host.broadcasts.clear();
    cache.selectFile("cache");
    assertEquals("cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(cache.isItemCached(key));
    // The path, source and state read back match what the download recorded.
    assertEquals(path, cache.getItemPath(key));
    assertEquals(key, cache.getItemSource(key));
    assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem(key).state);
  }

  @Test
  public void saveAndLoadActionsSaveOnlyChangesAndReload() throws Exception {
    Intent save = new Intent("com.Dordatra.dirchihaja.AudioCache.action.SAVE_CACHE")
        .setClass(host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
    cache.setItemState("k", CacheItem.State.READY);
    host.app.startService(save);
    host.runStartedServices();
    // The 2 ms pause puts the next change at a later millisecond than the start of the first save.
    // The second save below must then still see it as unsaved and broadcast SAVED.
    Thread.sleep(2);
    cache.setItemState("changed while saving", CacheItem.State.READY);
    host.await(BROADCAST + "SAVED");
    host.broadcasts.clear();
    host.app.startService(save);
    host.await(BROADCAST + "SAVED");
    // Nothing has changed since the second save, so this request starts no saver service.
    host.app.startService(save);
    host.runStartedServices();
    assertNull(shadowOf(host.app).peekNextStartedService()); // no saver: nothing changed

    // LOAD_CACHE reads the saved file back, and "k" from the first change is in it.
    host.app.startService(new Intent("com.Dordatra.dirchihaja.AudioCache.action.LOAD_CACHE")
        .setClass(host.app, AudioCacheService.class));
    host.await(BROADCAST + "LOADED");
    assertTrue(cache.hasItem("k"));
  }

  @Test
  public void loadCacheFileMergesAnotherFileDeletesItAndNeverLoadsItAgain() {
    // "old" does not exist yet, so selecting it broadcasts ERROR and starts an empty map.
    cache.selectFile("old");
    host.await(BROADCAST + "ERROR");
    cache.setItemFlag("kept", true);
    host.broadcasts.clear();
    cache.selectFile("cache");
    // Leaving "old" saves it. The test waits for any broadcast carrying FILENAME "old" before
    // dropping that map from memory.
    host.runUntil("the save of old", () -> host.broadcasts.stream().anyMatch(
        intent -> "old".equals(intent.getStringExtra(EXTRA + "FILENAME"))));
    AudioCacheService.registerMap("old", null);
    assertFalse(cache.hasItem("kept"));

    host.broadcasts.clear();
    // Loading another file merges its items into the current map ("cache") and then deletes that
    // file.
    cache.loadCacheFile("old");
    host.await(BROADCAST + "LOADED");
    assertTrue(cache.isItemCached("kept"));
    host.runUntil("the delete", () -> !host.app.getFileStreamPath("old").exists());
    // The file is gone, so a second load starts no service.
    cache.loadCacheFile("old");
    assertNull(shadowOf(host.app).peekNextStartedService());
  }

  @Test
  public void downloadOfAnotherCacheFileIsWrittenThereByTheUpdater() throws Exception {
    String key = base + "/slow.mp3";
    assertTrue(cache.download(key));
    host.runUntil("the download", () -> cache.getCacheItem(key).state == CacheItem.State.DOWNLOADING);
    // The download started under "cache". Switching files while it is held at the gate lets the
    // test check where its result is written.
    cache.selectFile("second");
    gate.countDown();
    host.await(BROADCAST + "DOWNLOADED");
    assertFalse(cache.hasItem(key));
    // The test reads "cache" straight from disk to confirm that it, not the current map "second",
    // recorded the finished download.
    AudioCacheMap saved = new AudioCacheMap(1, null);
    saved.readFrom(host.app.openFileInput("cache"));
    assertTrue(saved.isCached(key));
  }

  @Test
  public void overTheFileLimitTheOldestDownloadIsDeleted() throws Exception {
    List<String> deleted = new ArrayList<>();
    // The listener records each deletion as "key success". With this map, marking a second key
    // downloaded removes the older first one.
    AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
    new File(map.getDirectory()).mkdirs();
    for (String key : new String[] {"one", "two"}) {
      map.setLocalName(key, map.generateLocalName(key));
      assertTrue(new File(map.getPath(key)).createNewFile());
      map.setDownloaded(key, true);
      // The pause gives the two downloads different times, so "one" is strictly the oldest.
      Thread.sleep(2);
    }
    assertEquals(List.of("one true"), deleted);
    assertFalse(new File(map.getPath("one")).exists());
    assertFalse(map.isCached("one"));
    assertTrue(map.isCached("two"));
  }
}
