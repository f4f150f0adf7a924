package kr.gartato.forandroid.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import kr.gartato.forandroid.MainActivity;
import kr.gartato.forandroid.MyFirebaseInstanceIDService;
import kr.gartato.forandroid.MyFirebaseMessagingService;
import kr.gartato.forandroid.database.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private Application app;
  private ShadowNotificationManager notifications;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  /** Hands a data message to the messaging service as the push host does, and waits until it is handled. */
  private void deliver(String... keyValues) {
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
    for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
    Service service = Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1).get();
    idleUntil(() -> shadowOf(service).isStoppedBySelf());
  }

  static void idleUntil(java.util.function.BooleanSupplier done) {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      org.robolectric.shadows.ShadowLooper.idleMainLooper();
      try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void tokenRefreshRegistersTheTokenAndStoresIt() {
    Prefs.putString(app, "UXID", "1001");
    Robolectric.buildService(MyFirebaseInstanceIDService.class,
        new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    idleUntil(() -> !Prefs.getString(app, "pushKey").equals(""));
    assertEquals(FirebaseInstanceId.getInstance().getToken(), Prefs.getString(app, "pushKey"));
    assertNotEquals("", Prefs.getString(app, "userId"));
  }

  @Test
  public void textMessagePostsBigTextThatOpensMainActivityAtItsUrl() {
    deliver("type", "notice", "url", "http://127.0.0.1:18089/?menu=novel&id=100", "msg", "<b>New</b> episode", "sub_title", "Novel 100");
    deliver("type", "notice", "url", "http://127.0.0.1:18089/?menu=novel&id=200", "msg", "Another", "sub_title", "Novel 200");
    assertEquals(1, notifications.size());
    Notification n = notifications.getAllNotifications().get(0);
    assertEquals("Novel 200", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Another", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("http://127.0.0.1:18089/?menu=novel&id=200", tap.getStringExtra("url"));
    assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }

  @Test
  public void filteredMessageReachesOnlyALoggedInUser() {
    deliver("type", "notice", "url", "u", "msg", "m", "sub_title", "t", "filter", "1");
    assertEquals(0, notifications.size());
    Prefs.putString(app, "UXID", "1001");
    deliver("type", "notice", "url", "u", "msg", "m", "sub_title", "t", "filter", "1");
    assertEquals(1, notifications.size());
  }
}
