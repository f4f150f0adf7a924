/*
 * Tests the two Firebase services: MyFirebaseInstanceIDService, which registers a refreshed token,
 * and MyFirebaseMessagingService, which turns data messages into notifications. deliver builds the
 * messaging intent from key/value pairs, starts the service and waits until it stops itself, so
 * each message is fully handled before the next one. tap reads back the intent that a
 * notification's content PendingIntent would start. The assertions go through the shadow
 * NotificationManager, the Prefs store and the TestSite server's pushKeys.
 */
package kr.gartato.forandroid.push;

import static org.junit.Assert.assertEquals;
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

import java.util.Map;

import kr.gartato.forandroid.MainActivity;
import kr.gartato.forandroid.MyFirebaseInstanceIDService;
import kr.gartato.forandroid.MyFirebaseMessagingService;
import kr.gartato.forandroid.TestSite;
import kr.gartato.forandroid.database.ApiConfig;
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
    TestSite.start();
    app = RuntimeEnvironment.getApplication();
    // The shadow records every posted notification, so the tests can count them and read their
    // extras.
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  /** Hands a data message to the messaging service as the push host does; waits until it is handled. */
  private void deliver(String... keyValues) {
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
    // keyValues alternate key and value, so it must have an even length; an odd one throws on
    // keyValues[i + 1].
    for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
    Service service = Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1).get();
    // The service stops itself when it has finished a message, which marks the end of asynchronous
    // handling such as an image load.
    TestSite.idleUntil(() -> shadowOf(service).isStoppedBySelf());
  }

  private static Intent tap(Notification n) {
    // getSavedIntent gives the Intent inside the PendingIntent, the one a tap would launch.
    return shadowOf(n.contentIntent).getSavedIntent();
  }

  @Test
  public void tokenRefreshRegistersTheTokenWithTheUxidAndStoresIt() {
    Prefs.putString(app, "UXID", "1001");
    Robolectric.buildService(MyFirebaseInstanceIDService.class,
        new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    // pushKey reads as "" until registration stores the token, so a non-empty value means the
    // refresh is done.
    TestSite.idleUntil(() -> !Prefs.getString(app, "pushKey").equals(""));
    String token = FirebaseInstanceId.getInstance().getToken();
    assertEquals(token, Prefs.getString(app, "pushKey"));
    // The server keys registrations by the stored userId, and each entry maps the posted fields to
    // their values.
    Map<String, String> registered = TestSite.server().pushKeys.get(Prefs.getString(app, "userId"));
    assertEquals("1001", registered.get("UXID"));
    assertEquals(token, registered.get("push_key"));
  }

  @Test
  public void textMessagePostsBigTextWhoseTapOpensMainActivityAtItsUrl() {
    deliver("type", "notice", "url", ApiConfig.baseUrl + "?menu=novel&id=100", "msg", "<b>New</b> episode", "sub_title", "Novel 100");
    deliver("type", "notice", "url", ApiConfig.baseUrl + "?menu=novel&id=200", "msg", "<b>Paid</b> episode", "sub_title", "Novel 200");
    // Both messages share one notification slot, so the second replaces the first and only novel
    // 200 remains.
    assertEquals(1, notifications.size());
    Notification n = notifications.getAllNotifications().get(0);
    assertEquals("Novel 200", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // HTML tags in msg are stripped: "<b>Paid</b> episode" shows as "Paid episode".
    assertEquals("Paid episode", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
    assertEquals(ApiConfig.baseUrl + "?menu=novel&id=200", tap(n).getStringExtra("url"));
    // FLAG_ACTIVITY_CLEAR_TOP is set on the tap intent.
    assertTrue((tap(n).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }

  @Test
  public void photoMessagePostsThePictureLoadedFromImgUrl() {
    deliver("type", "notice", "new_type", "photo", "url", ApiConfig.baseUrl + "?menu=novel&id=100",
        "msg", "Pictures", "sub_title", "Novel 100", "img_url", ApiConfig.imageBaseUrl + "pic/1002-1.png");
    // The picture loads from img_url in the background, so the test waits for the notification to
    // appear.
    TestSite.idleUntil(() -> notifications.size() == 1);
    Notification n = notifications.getAllNotifications().get(0);
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    // In the picture style, msg becomes the expanded title and sub_title the summary line.
    assertEquals("Pictures", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
    assertEquals("Novel 100", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    assertEquals(ApiConfig.baseUrl + "?menu=novel&id=100", tap(n).getStringExtra("url"));
  }

  @Test
  public void filteredMessageReachesOnlyALoggedInUser() {
    // With filter "1" and no UXID stored, nothing is posted; once a UXID is stored, the same
    // message is posted.
    deliver("type", "notice", "url", "u", "msg", "m", "sub_title", "t", "filter", "1");
    assertEquals(0, notifications.size());
    Prefs.putString(app, "UXID", "1001");
    deliver("type", "notice", "url", "u", "msg", "m", "sub_title", "t", "filter", "1");
    assertEquals(1, notifications.size());
  }
}
