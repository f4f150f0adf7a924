/*
 * Sends real POSTs through ApiClient.requestPost to the local site and checks the decoded map. It
 * covers three cases: an encoded entry-view reply turned into a nested novel tree, a JSON status
 * mapped to "success" or "fail", and a reply in neither form turned into fail code TF0001.
 */
package kr.gartato.forandroid.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import kr.gartato.forandroid.TestSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void startSite() {
    TestSite.start();
  }

  /**
   * kv holds alternating keys and values: ("scope", "wallet") becomes one param. An odd count
   * throws on the missing value.
   */
  private Map<String, Object> post(String url, String parserKey, String... kv) {
    Map<String, String> params = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
    Map<String, String> headers = new HashMap<>();
    // parserKey chooses how the reply is read. These tests pass "ISO-8859-1" for the encoded novel
    // replies and "UTF-8" for the others, and returnCode names the key that holds "success" or
    // "fail".
    headers.put("parserKey", parserKey);
    headers.put("returnCode", "result");
    return new ApiClient(url).requestPost("", params, headers, "item", "UTF-8", context);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void encodedEntryViewIsDecodedIntoTheNovelTree() {
    // UXID 1001 asking for episode 1002 of novel 100 gets a full decoded entry back.
    Map<String, Object> reply = post(ApiConfig.apiUrl, "ISO-8859-1", "service", "novel.mobile",
        "scope", "entry-view", "UXID", "1001", "deviceType", "A", "nvSrl", "100", "neSrl", "1002");

    assertEquals("success", reply.get("result"));
    Map<String, Object> novel = (Map<String, Object>) ((Map<String, Object>) reply.get("data")).get("novel");
    assertEquals("1002", novel.get("neSrl"));
    assertTrue(novel.get("neContent").toString().startsWith("문 너머에는"));
    assertEquals("1001", ((Map<String, Object>) novel.get("prev")).get("neSrl"));
    assertEquals("읽어 주셔서 감사합니다. <다음 화>도 기대해 주세요 & 댓글 부탁드려요.", novel.get("nePostscript"));
    // Two pictures: pics holds "pic" plus pic1 and pic2, each numbered src/width/height.
    Map<String, Object> pics = (Map<String, Object>) novel.get("pics");
    assertEquals(3, pics.size());
    Map<String, Object> pic = (Map<String, Object>) pics.get("pic2");
    // Picture sources start with baseUrl minus its "http:" prefix, so they are scheme-relative and
    // begin with "//" followed by the site's host.
    assertTrue(pic.get("src2").toString().startsWith(ApiConfig.baseUrl.substring("http:".length()) + "_Data/pic/"));
    assertEquals("450", pic.get("height2"));
    Map<String, Object> recommended = (Map<String, Object>) novel.get("viewer-novel");
    // Recommended novels sit under "viewer-novel", with keys numbered from 1 like the pictures.
    assertEquals("200", ((Map<String, Object>) recommended.get("viewer-novel-data1")).get("v-nvsrl1"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void jsonStatusDecidesSuccessOrFail() {
    // The same request with UXID 1002 for episode 2003 of novel 200 is answered with fail code
    // 0201 inside data.
    Map<String, Object> unbought = post(ApiConfig.apiUrl, "ISO-8859-1", "service", "novel.mobile",
        "scope", "entry-view", "UXID", "1002", "nvSrl", "200", "neSrl", "2003");
    assertEquals("fail", unbought.get("result"));
    assertEquals("0201", ((Map<String, Object>) unbought.get("data")).get("code"));

    Map<String, Object> wallet = post(ApiConfig.walletApiUrl, "UTF-8", "service", "member.mobile",
        "scope", "wallet", "UXID", "1001");
    assertEquals("success", wallet.get("result"));
    Map<String, Object> api = (Map<String, Object>) ((Map<String, Object>) wallet.get("data")).get("api");
    // The wallet reply's mbGold is a string, so the server's int gold for user 1001 is compared
    // through String.valueOf.
    assertEquals(String.valueOf(TestSite.server().users.get("1001").gold), api.get("mbGold"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void aReplyThatIsNeitherJsonNorEncodedFails() {
    // The version-check URL replies with item XML, which WebClientTest reads, and this reply is
    // neither JSON nor the encoded form, so the client reports fail with code TF0001.
    Map<String, Object> reply = post(ApiConfig.versionCheckUrl, "UTF-8", "app_type", "a");

    assertEquals("fail", reply.get("result"));
    assertEquals("TF0001", ((Map<String, Object>) reply.get("data")).get("code"));
  }
}
