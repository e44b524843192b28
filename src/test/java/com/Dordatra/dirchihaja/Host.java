package com.Dordatra.dirchihaja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part that Robolectric leaves out, and no more: runs each service the app starts
 * (one instance per service), hands the AudioCacheService binder to the app's bindService, and
 * runs the main looper until the app's work is done. Also records the app's local broadcasts.
 */
final class Host {

  /**
   * Robolectric gives each test a new application, so the LocalBroadcastManager fetched for it is
   * a new one too.
   */
  final Application app = RuntimeEnvironment.getApplication();
  final AudioCacheService cacheService;
  final List<Intent> broadcasts = new ArrayList<>();
  private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
  private final Intent bind;
  private int startId;

  Host() {
    // What the last test left in the app's statics goes, as it would with a new process.
    PlaylistManager.setCurrentPlaylist(null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    // Created first, because its binder has to be ready before any bindService is registered.
    cacheService = service(AudioCacheService.class);
    bind = new Intent(app, AudioCacheService.class);
    // A bindService whose intent matches bind gets this binder without connecting through any
    // service lifecycle.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        bind, new ComponentName(app, AudioCacheService.class), cacheService.onBind(bind));
  }

  /** The running instance of the service, created when there is none. */
  <T extends Service> T service(Class<T> cls) {
    ServiceController<?> controller = services.get(cls);
    if (controller == null) {
      // create() runs onCreate once. Later starts reuse this instance, as Android keeps one
      // instance per service.
      controller = Robolectric.buildService(cls).create();
      services.put(cls, controller);
    }
    return cls.cast(controller.get());
  }

  /** Records the local broadcasts of these actions. */
  void listen(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) filter.addAction(action);
    // IntentFilter.match fails unless the filter lists every category of the intent, so this lets
    // broadcasts that carry the default category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Runs from the main looper, so the list only grows while runUntil idles it.
        broadcasts.add(intent);
      }
    }, filter);
  }

  /** Runs until a broadcast of the action arrives; returns the first one. */
  Intent await(String action) {
    runUntil(action, () -> received(action) != null);
    return received(action);
  }

  Intent received(String action) {
    // The first match in arrival order, so tests clear the list before a step whose broadcast was
    // already seen.
    for (Intent intent : broadcasts) if (intent.getAction().equals(action)) return intent;
    return null;
  }

  /** Starts what the app asked to start, and runs the main looper, until done holds. */
  void runUntil(String what, BooleanSupplier done) {
    // Wall-clock deadline of 15 s. Real threads, such as service workers and the HTTP server, move
    // on while this loop sleeps 5 ms per pass.
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      // Started first so that work these services post to the main looper is idled in the same
      // pass.
      runStartedServices();
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  void runStartedServices() {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.filterEquals(bind)) continue; // Robolectric lists binds with the starts
      service(classOf(intent));
      // Flags 0 and start ids 1, 2, 3, … in start order, across all services.
      services.get(classOf(intent)).withIntent(intent).startCommand(0, ++startId);
    }
  }

  private static Class<? extends Service> classOf(Intent intent) {
    try {
      // Only explicit intents are handled; one without a component throws.
      return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Serves each path's {content type, body} on this machine; other paths answer 404. A path in
   * gated answers half its body, then the rest once the gate opens.
   */
  static HttpServer serve(int port, Map<String, String[]> files, CountDownLatch gate,
      String... gated) throws IOException {
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    // A cached pool, so a gated response blocked on the gate does not hold up other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String[] file = files.get(path);
      if (file == null) {
        // -1 declares no body.
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = file[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", file[0]);
        // The full length is declared up front, so the client sees a short read until the gate
        // opens. For example, an 11-byte body sends 5 bytes, then 6.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          if (List.of(gated).contains(path)) {
            out.write(body, 0, body.length / 2);
            out.flush();
            gate.await();
            out.write(body, body.length / 2, body.length - body.length / 2);
          } else {
            out.write(body);
          }
        } catch (IOException | InterruptedException e) {
          // the client went
        }
      }
      // Closed also after a failed write.
      exchange.close();
    });
    server.start();
    return server;
  }
}
