/*
 * Waits until the whole start-up has settled before reading anything. That means the grid has
 * items, the playlist status is SAVED, the cache map "CACHE_FILE" is registered, and no layout is
 * pending. It then prints each grid item's title and description, then draws the window's decor
 * view into a bitmap and writes it as a PNG. It has no assertions: if start-up never settles,
 * host.runUntil is what stops it.
 */
package com.Dordatra.dirchihaja;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: runs AudioPlayer with Robolectric as its host, lets the start-up finish, prints
 * the titles its playlist grid shows and writes a screenshot to target/audio-player.png. Run it
 * with: mvn -B -q test -Dtest=AudioPlayerStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayerStart {

  @Test
  public void start() throws Exception {
    Host host = new Host();
    AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class).setup().get();
    RecyclerView grid = player.findViewById(R.id.grid);
    // A pending layout would leave the printed children and the screenshot in a state that is not
    // final.
    host.runUntil("the start-up", () -> grid.getChildCount() > 0
        && PlaylistManager.getStatus(player) == PlaylistStatus.SAVED
        && AudioCacheService.getMap(AudioPlayer.CACHE_FILE) != null && !grid.isLayoutRequested());
    System.out.println("Playlist grid of " + player.getString(R.string.app_name) + ":");
    for (int i = 0; i < grid.getChildCount(); i++) {
      View track = grid.getChildAt(i);
      System.out.println("  " + ((TextView) track.findViewById(R.id.title)).getText() + " - "
          + ((TextView) track.findViewById(R.id.description)).getText());
    }
    View decor = player.getWindow().getDecorView();
    // The bitmap matches the decor view's laid-out size. The NATIVE graphics mode makes the
    // drawing produce real pixels.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // The path is relative to the working directory the tests run in.
    File out = new File("target/audio-player.png");
    try (FileOutputStream stream = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    System.out.println("Screenshot: " + out.getAbsolutePath());
  }
}
