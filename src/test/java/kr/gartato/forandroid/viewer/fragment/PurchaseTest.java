package kr.gartato.forandroid.viewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.TestSite;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.viewer.ViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The purchase panel of the viewer (PurchaseFragment) against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
  private ViewerActivity viewer;

  @Before
  public void setUp() {
    TestSite.start();
    TestSite.server().purchases.removeIf(k -> k.endsWith(":2003") || k.endsWith(":2004"));
  }

  /** Logs in as uxid and opens the episode in the viewer. */
  private ViewerActivity open(String uxid, String neSrl) {
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, "UXID=" + uxid);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
        .putExtra("nvSrl", "200").putExtra("neSrl", neSrl);
    return viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
  }

  /** Waits for the purchase panel and returns its view. */
  private android.view.View panel() {
    TestSite.idleUntil(() -> fragment() != null && fragment().getView() != null);
    return fragment().getView();
  }

  private PurchaseFragment fragment() {
    return (PurchaseFragment) viewer.getFragmentManager().findFragmentByTag("purchase");
  }

  private String text(int id) {
    return ((TextView) fragment().getView().findViewById(id)).getText().toString();
  }

  /** Waits for the alert with this message, taps its "확인" button and runs on past the fades. */
  private static void answer(String message) {
    TestSite.idleUntil(() -> {
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
    });
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private static HashMap<String, String> overlap(String uxid, String neSrl) {
    HashMap<String, String> row = new HashMap<>();
    row.put("uxid", uxid);
    row.put("nvSrl", "200");
    row.put("neSrl", neSrl);
    return row;
  }

  @Test
  public void goldBuysTheEpisodeOnTheSiteAndOpensIt() {
    int gold = TestSite.server().users.get("1001").gold;
    open("1001", "2003");
    panel();
    assertEquals(TestSite.server().novels.get("200").title, text(R.id.buy_top_title_textView));
    assertEquals(TestSite.server().episodes.get("2003").subject, text(R.id.buy_top_subject_textView));
    assertEquals(String.format("%,d", gold), text(R.id.purchase_gold_balance_textView));
    assertEquals("100", text(R.id.tvGBuyNumber));

    fragment().getView().findViewById(R.id.purchase_purchase_by_gold_frameLayout).performClick();
    answer("구매가 완료되었습니다.");

    assertEquals(gold - 100, TestSite.server().users.get("1001").gold);
    assertTrue(TestSite.server().purchases.contains("1001:2003"));
    TestSite.idleUntil(() -> viewer.getValues() != null);
    assertEquals("2003", ((Map<?, ?>) viewer.getValues().get("novel")).get("neSrl"));
    assertNull(fragment());
    assertFalse(new BookmarkDatabase(viewer).hasOverlapAfter(overlap("1001", "2003")));
    TestSite.idleUntil(() -> {
      synchronized (TestSite.server()) { // the order log, at the log receiver
        return TestSite.server().logs.stream().anyMatch(l -> String.valueOf(l.get("body")).contains("\"orderId\":\"P-200-2003-M"));
      }
    });
  }

  @Test
  public void withoutEnoughGoldTheSiteRefusesAndTheEpisodeStaysClosed() {
    open("1002", "2005");
    panel().findViewById(R.id.purchase_purchase_by_gold_frameLayout).performClick();
    answer("골드가 부족합니다.");

    assertEquals("0", text(R.id.purchase_gold_balance_textView));
    assertTrue(fragment().getView().findViewById(R.id.purchase_purchase_by_gold_frameLayout).isEnabled());
    assertFalse(TestSite.server().purchases.contains("1002:2005"));
    assertNull(viewer.getValues());
  }

  @Test
  public void chargeButtonOpensTheSitesChargePage() {
    open("1001", "2004");
    panel().findViewById(R.id.ivGoldCharge).performClick();

    Intent charge = shadowOf(viewer).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, charge.getAction());
    Uri page = charge.getData();
    assertTrue(page.toString().startsWith(ApiConfig.CHARGE_URL));
    assertEquals("order_mobile", page.getQueryParameter("menu"));
    assertEquals("1001", page.getQueryParameter("payuxid"));
    assertEquals("gartato://param?nvSrl=200&neSrl=2004", page.getQueryParameter("redirect_url"));
  }

  @Test
  public void nextIntoAnEpisodeWithAPurchaseLeftUnfinishedMeetsTheGuard() {
    new BookmarkDatabase(RuntimeEnvironment.getApplication()).saveOverlapCheck(overlap("1001", "2003"));
    open("1001", "2002");
    TestSite.idleUntil(() -> viewer.getValues() != null);
    viewer.findViewById(R.id.overlay_bottom_04_imageButton).performClick();
    answer("처리중인 구매 건이 있습니다.\n잠시 후 다시 이용해 주시기 바랍니다.");
    assertNull(fragment());
  }

  @Test
  public void aPurchaseLeftUnfinishedBlocksTheEpisodeForTenMinutes() {
    BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
    db.saveOverlapCheck(overlap("1001", "2004"));
    open("1001", "2004");
    answer("처리중인 구매 건이 있습니다.\n잠시 후 다시 이용해 주시기 바랍니다.");
    assertTrue(viewer.isFinishing());
    assertNull(fragment());

    String elevenMinutesAgo = new SimpleDateFormat("yyMMddHHmm").format(new Date(System.currentTimeMillis() - 11 * 60000));
    db.getWritableDatabase().execSQL("UPDATE check_overlap SET insert_date = ?", new Object[] {elevenMinutesAgo});
    open("1001", "2004");
    answer("구매처리에 실패하였습니다.\n다시 시도해 주세요.");
    panel();
    assertFalse(db.hasOverlapBefore(overlap("1001", "2004")));
  }
}
