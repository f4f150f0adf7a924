/*
 * Turns Firebase data messages into notifications. onMessageReceived reads the type, url, msg and
 * sub_title fields plus the optional new_type and filter fields, then decides whether to show the
 * message. Photo types are handed through the instance fields to ImageNotificationTask, which
 * downloads the picture off the main thread and posts a big-picture notification in onPostExecute.
 * Other types get a big-text notification built at once. Both paths cancel every shown
 * notification, post under the same notification id, and share the "pendIntent" counter in Prefs
 * that gives each PendingIntent its own request code.
 */
package kr.gartato.forandroid;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import kr.gartato.forandroid.database.Prefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * 7 * 0x1000 = 28672. The Prefs counter is added to it, so a counter of 5 gives request code
   * 28677. Distinct codes keep a new PendingIntent from being matched to an older one that carries
   * a different url extra.
   */
  private final int requestCodeBase =
          7 * 0x1000;
  /**
   * Assigned each time a picture notification is built, from the context stored for the current
   * message.
   */
  public static NotificationManager notificationManager;

  private String imageUrl = "";
  private String targetUrl = "";
  private String messageText = "";
  private String subTitle = "";
  /**
   * Set to the service on every data message and read later by ImageNotificationTask.
   */
  private Context context = null;

  private void startImageTask() {
    new ImageNotificationTask().execute();
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Messages without a data payload, such as notification-only messages, produce nothing here.
    if (remoteMessage.getData().size() > 0) {
      context = this;

      Map<String, String> data = remoteMessage.getData();

      // type, url, msg and sub_title must be present: for a missing key, get returns null and
      // toString throws a NullPointerException out of this method.
      String strType = data.get("type").toString();
      String strUrl = data.get("url").toString();
      String strMsg = data.get("msg").toString();
      String strSubTitle = data.get("sub_title").toString();

      String strNewType;
      // When new_type is present it replaces type. When it is absent, the NullPointerException
      // from toString is caught and type keeps its value.
      try {
        strNewType = data.get("new_type").toString();
        strType = strNewType;
      } catch (Exception e) {
      }

      String strFilter;
      // A missing filter is read as "", which counts as a showable filter below.
      try {
        strFilter = data.get("filter").toString();
      } catch (Exception e) {
        strFilter = "";
      }

      boolean isSend;
      // Without a usable UXID, only filters "2", "4" or an empty filter are shown.
      isSend = strFilter.equals("2") || strFilter.equals("4") || strFilter.equals("");

      String uxid = Prefs.getString(getApplicationContext(), "UXID");
      // A non-empty UXID other than "0" shows every message whatever its filter. For example, UXID
      // "0" with filter "3" drops the message, while UXID "15" with filter "3" shows it.
      isSend = (uxid == null || uxid.equals("") || uxid.equals("0")) ? isSend : true;

      int pendNum;
      if (isSend) {
        // The photo types also need img_url in the data, or toString throws as with the other
        // fields.
        if (strType.equals("photo") || strType.equals("BigPictureStyle")) {
          // These fields hand the message to ImageNotificationTask, which copies them when it is
          // made, so a later message does not change what an earlier task shows.
          imageUrl = data.get("img_url").toString();
          targetUrl = strUrl;
          messageText = strMsg;
          subTitle = strSubTitle;
          startImageTask();
        } else {
          NotificationManager alarmNotificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
          // Clearing all earlier notifications first leaves at most this app's newest message on
          // screen.
          alarmNotificationManager.cancelAll();

          String strChannelId = getString(R.string.default_notification_channel_id);
          pendNum = Prefs.getInt(context, "pendIntent");
          // The counter wraps to 0 once it reaches 99999999, so 28672 + counter stays well inside
          // int range.
          if (pendNum >= 99999999) {
            pendNum = 0;
          }

          Intent intent = new Intent(context, MainActivity.class);
          intent.putExtra("url", strUrl);
          PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, requestCodeBase + pendNum,
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

          android.support.v4.app.NotificationCompat.Builder notiStyle = new android.support.v4.app.NotificationCompat.Builder(context, strChannelId)
                  .setSmallIcon(R.mipmap.ic_small)
                  .setColor(Color.parseColor("#2a79b1"))
                  .setContentTitle(strSubTitle)
                  .setContentText("아래로 드래그해주세요↓↓")
                  .setDefaults(Notification.DEFAULT_ALL)
                  .setAutoCancel(true)
                  .setContentIntent(resultPendingIntent);
          android.support.v4.app.NotificationCompat.BigTextStyle style = new android.support.v4.app.NotificationCompat.BigTextStyle();
          // msg is parsed as HTML for the expanded text, while the collapsed view shows a fixed
          // prompt to drag the notification down.
          style.bigText(Html.fromHtml(strMsg));
          style.setBigContentTitle(strSubTitle);
          // setBuilder ties the style to the builder, so style.build() below returns the finished
          // notification.
          style.setBuilder(notiStyle);

          // From Android O a notification needs an existing channel. Creating the channel again
          // with the same id on each message keeps it available.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(strChannelId, name, importance);
            alarmNotificationManager.createNotificationChannel(mChannel);
          }

          // A fixed id means each new notification replaces the previous one posted under that id.
          alarmNotificationManager.notify(R.drawable.notification_template_icon_bg, style.build());

          // The counter is advanced only after the notification is posted, so the next message
          // gets the next request code.
          Prefs.putInt(context, "pendIntent", pendNum + 1);
        }
      }
    }
  }

  /**
   * Downloads the image for a photo-type message in doInBackground, then builds and posts the
   * notification on the main thread in onPostExecute, using the copied field values and the same
   * counter and id scheme as the text path.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private class ImageNotificationTask
      extends AsyncTask<Void, Integer, Bitmap> {

    private final String imageUrl = MyFirebaseMessagingService.this.imageUrl;
    private final String targetUrl = MyFirebaseMessagingService.this.targetUrl;
    private final String messageText = MyFirebaseMessagingService.this.messageText;
    private final String subTitle = MyFirebaseMessagingService.this.subTitle;

    @Override
    protected Bitmap doInBackground(Void... params) {
      URL url = null;
      Bitmap anImage = null;
      try {
        url = new URL(imageUrl);
        InputStream stream = url.openStream();
        anImage = BitmapFactory.decodeStream(stream);
        stream.close();
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return anImage;
    }

    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      // A null bitmap means no notification at all for this message; there is no fallback to text.
      if (bitmap != null) {
        NotificationManager alarmNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        alarmNotificationManager.cancelAll();

        // This reads the same Prefs counter as the text path, so both kinds of notification draw
        // from one sequence of request codes.
        int pendNum = Prefs.getInt(context, "pendIntent");
        if (pendNum >= 99999999) {
          pendNum = 0;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("url", targetUrl);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, requestCodeBase + pendNum,
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

        String strChannelId = getString(R.string.default_notification_channel_id);
        android.support.v4.app.NotificationCompat.Builder notiStyle = new android.support.v4.app.NotificationCompat.Builder(context, strChannelId)
                .setSmallIcon(R.mipmap.ic_small)
                .setColor(Color.parseColor("#2a79b1"))
                .setContentTitle(subTitle)
                .setContentText("아래로 드래그해주세요↓↓")
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
        android.support.v4.app.NotificationCompat.BigPictureStyle style = new android.support.v4.app.NotificationCompat.BigPictureStyle();
        // Expanded, the message text is the title and the subtitle is the summary; collapsed, the
        // subtitle is the title, as in the text path.
        style.setBigContentTitle(messageText);
        style.setSummaryText(subTitle);
        style.bigPicture(bitmap);

        notiStyle.setStyle(style);

        Notification notification = notiStyle.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          CharSequence name = getString(R.string.default_notification_channel_name);
          int importance = NotificationManager.IMPORTANCE_HIGH;
          NotificationChannel mChannel = new NotificationChannel(strChannelId, name, importance);
          alarmNotificationManager.createNotificationChannel(mChannel);
        }

        // Uses the same id as the text path, so a picture notification replaces a text one and
        // vice versa.
        alarmNotificationManager.notify(R.drawable.notification_template_icon_bg, notification);

        Prefs.putInt(context, "pendIntent", pendNum + 1);
      }
    }
  }
}
