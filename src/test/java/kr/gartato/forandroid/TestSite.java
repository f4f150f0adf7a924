/*
 * Runs one SiteServer on the port of ApiConfig.baseUrl for every test in the JVM. It also gives a
 * polling helper that idles the main looper until a background reply has arrived.
 */
package kr.gartato.forandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import kr.gartato.forandroid.database.ApiConfig;
import site.SiteServer;

/**
 * Runs the site stand-in (stubs/site/SiteServer.java) for the tests, at the address ApiConfig.baseUrl
 * points at, once per JVM.
 */
public final class TestSite {
  /** JVM-wide, since Robolectric loads this class anew in each sandbox class loader. */
  private static final String STARTED = "gartato.site.started";
  /**
   * One per class loader; it stays null in sandboxes whose start() hit the taken port, and
   * server() then refuses.
   */
  private static SiteServer server;

  private TestSite() {}

  /** Starts the server unless it runs already; safe to call from every test's @Before. */
  public static synchronized void start() {
    // Later calls from the same class loader return here, so every @Before can call start().
    if (server != null) return;
    // The port is taken from baseUrl so the app's requests reach this server without any change to
    // ApiConfig.
    int port = URI.create(ApiConfig.baseUrl).getPort();
    try {
      // Data is read from stubs/site/data under the basedir system property, or under the working
      // directory when it is not set.
      server = SiteServer.start(port, Paths.get(System.getProperty("basedir", "."), "stubs", "site", "data"));
      // Set only after a successful bind, so a later BindException can tell a port held by this
      // JVM's own server from one held by another process.
      System.setProperty(STARTED, "true");
    } catch (BindException e) {
      // Started from another sandbox's class loader: it answers the requests all the same.
      if (System.getProperty(STARTED) == null) throw new IllegalStateException("port " + port + " is taken", e);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The running server, for checking and setting up the state it keeps. */
  public static SiteServer server() {
    if (server == null) throw new IllegalStateException("the site stand-in runs in another sandbox class loader");
    return server;
  }

  /** Idles the main looper, sleeping a little between rounds, until done is true; fails after 10 s. */
  public static void idleUntil(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Idling runs work posted to the main thread. Network replies arrive on other threads in
      // real time, which is why each round sleeps 20 ms before checking again.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("not done after 10 s");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
