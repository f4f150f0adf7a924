/*
 * Calls WebClient against the local site: XML item elements become one JSONObject each. A reply
 * without the requested element gives null without spoiling the same client's next call, and JSON
 * request values reach the server byte for byte.
 */
package kr.gartato.forandroid.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.TestSite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
  @Before
  public void startSite() {
    TestSite.start();
  }

  @Test
  public void itemTagsBecomeOneObjectEach() throws JSONException {
    Map<String, String> params = new HashMap<>();
    params.put("app_type", "a");
    Map<String, String> tags = new HashMap<>();
    // The keys name the child tags to copy into each object; the empty values are not used in any
    // check here.
    for (String tag : new String[] {"type", "version", "msg", "update", "market"}) tags.put(tag, "");

    JSONArray items = new WebClient(ApiConfig.versionCheckUrl).requestXmlArray("", params, tags, "item", "UTF-8");

    assertEquals(1, items.length());
    // One item element in the reply gives one object, with the version and msg texts as written.
    assertEquals("3.7.4", items.getJSONObject(0).getString("version"));
    assertEquals("버그 수정", items.getJSONObject(0).getString("msg"));
  }

  @Test
  public void oneClientReadsTheNextReplyAfterAReplyWithoutItsTag() throws JSONException {
    Map<String, String> tags = new HashMap<>();
    tags.put("version", "");
    WebClient client = new WebClient(ApiConfig.versionCheckUrl);

    // Asking for "entry" in a reply that only has "item" gives null rather than an empty array.
    assertNull(client.requestXmlArray("", new HashMap<String, String>(), tags, "entry", "UTF-8"));
    JSONArray items = client.requestXmlArray("", new HashMap<String, String>(), tags, "item", "UTF-8");
    assertEquals("3.7.4", items.getJSONObject(0).getString("version"));
  }

  @Test
  public void jsonValuesReachTheSiteAsWritten() throws JSONException {
    // Quotes, a percent sign, a newline and Korean are all characters that a JSON or form encoding
    // could change.
    String text = "neSrl=1002 \"100%\"\n한글";
    Map<String, String> params = new HashMap<>();
    params.put("logText", text);
    List<Map<String, String>> logs = TestSite.server().logs;
    int before = logs.size();

    new WebClient(ApiConfig.logReceiverUrl).requestJsonMap("", params, new HashMap<String, String>(), "item", "UTF-8");
    // The server keeps the raw request body, which is parsed as JSON here to compare logText
    // exactly.
    assertEquals(text, new JSONObject(logs.get(before).get("body")).getString("logText"));
  }
}
