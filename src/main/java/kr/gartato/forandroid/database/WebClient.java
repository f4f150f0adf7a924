/*
 * Sends POST requests to baseUrl joined with a relative path and turns the replies into JSON or
 * plain map values. requestXmlArray writes a form-encoded body and reads the XML reply with a pull
 * parser. From that reply it builds one JSONObject per occurrence of a record tag, each holding
 * the text of chosen tags, and returns them as a JSONArray. requestJsonMap writes a JSON object
 * built from string parameters and reports only whether the HTTP status was 200, as a map with a
 * "result" entry and, on failure, a fixed "data" error map. requestXmlArray keeps its parse state
 * in the currentTag and resultArray fields, so calls that overlap on one instance share and
 * overwrite that state.
 */
package kr.gartato.forandroid.database;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Form-posts for XML or posts JSON to baseUrl plus a relative path. resultArray is a field, made
 * anew at the start of each requestXmlArray call on one instance.
 */
public class WebClient{
	
    /**
     * Name of the most recent start tag; TEXT events are matched against it, and it is not cleared
     * at END_TAG, so text that follows a closing tag is still credited to that tag.
     */
    private String currentTag = "";
    String baseUrl = "";
    String logTag = "XmlPaser";
    private JSONArray resultArray = new JSONArray();

	private JSONArray pendingArray = new JSONArray();

    public WebClient(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

	/**
	 * Returns one JSONObject per pullTag record, keyed by tagMap keys. Returns null when no
	 * pullTag start tag appears or the XML cannot be parsed. If the connection or stream fails, it
	 * returns a one-element array holding an "error" entry. encode sets the charset for both the
	 * request body and the parser input.
	 */
	public JSONArray requestXmlArray(String url,Map<String, String> requestparams, Map<String, String> tagMap, String pullTag, String encode)
	{
		String requestUrl = this.baseUrl + url;
		resultArray = new JSONArray();

		try
		{
            StringBuffer sb;
            URL xmlUrl = new URL(requestUrl);
			HttpURLConnection conn = (HttpURLConnection) xmlUrl.openConnection();

			// Only the connect phase is bounded, to 3 seconds; no read timeout is set.
			conn.setConnectTimeout(3000);
			conn.setDefaultUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

			//파라메터
			sb= new StringBuffer();

			// Keys and values are written as given, and two fixed fields always come last, so
			// {id=7} sends id=7&appType=a&appVersionCode=5 and an empty map sends only the fixed
			// fields.
			for (Map.Entry<String, String> entry : requestparams.entrySet())
			{
				sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			}

			sb.append("appType").append("=").append("a").
					append("&").
					append("appVersionCode").append("=").
					append("5");

			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), encode);
			PrintWriter printWriter = new PrintWriter(writer);
			printWriter.write(sb.toString());
			// Flushing pushes the body out before getInputStream below starts reading the reply.
			printWriter.flush();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xml = factory.newPullParser();


            xml.setInput(conn.getInputStream(), encode);

			int eventType = xml.getEventType();
            // objIndex is the array slot of the record being built, obj holds its fields, and
            // inner_tagMeta records which key last got text and its state, as suffix 1 or 2.
            int objIndex = 0;
            boolean isStart = false;
            JSONObject obj = new JSONObject();
            String inner_tagMeta = "";

			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType) {
					case XmlPullParser.START_TAG:
                        currentTag = xml.getName();

                        // The first pullTag only marks that records have begun, so fields read
                        // before it stay in obj and land in slot 0; each later pullTag stores the
                        // finished obj and starts a fresh one in the next slot.
                        if(currentTag.equals(pullTag)){
                            if(isStart==false)
                            {

                                isStart = true;
                            }
                            else
                            {
                                try {
                                    resultArray.put(objIndex,obj);
                                    obj = new JSONObject();
                                    inner_tagMeta = "";
                                }
                                catch(JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                objIndex++;
                            }
                        }

                        break;
					case XmlPullParser.TEXT:
                        try {
                            // With inner_tagMeta empty, the first text of key name is stored and
                            // the state becomes name1. A second text, such as whitespace after the
                            // closing tag, moves it to name2. A third skips the put and returns to
                            // name1. Repeated text therefore never overwrites the stored value
                            // until text for another key changes the state.
                            for (Map.Entry<String, String> tag : tagMap.entrySet()) {

                                if (currentTag.equals(tag.getKey())) {
                                    if (inner_tagMeta.equals(tag.getKey()+"1")) {
                                        inner_tagMeta = (inner_tagMeta.equals(tag.getKey()+"1")) ? tag.getKey()+"2" : tag.getKey()+"0";
                                    }
                                    else
                                    {
                                        // only the first text of a tag is stored
                                        if(!inner_tagMeta.equals(tag.getKey()+"2"))
                                        {
                                            inner_tagMeta = tag.getKey()+"1";
                                            obj.put(tag.getKey(), xml.getText());
                                        }


                                        inner_tagMeta = (inner_tagMeta.equals(tag.getKey()+"0")) ? tag.getKey()+"2" : tag.getKey()+"1";
                                    }
                                }
                            }
                        }
                        catch(JSONException e) {
                        e.printStackTrace();
                    }
						break;
					case XmlPullParser.END_TAG:


                        try {
                            // Every closing tag rewrites the current obj into its slot, so the
                            // record under construction is already in the array when parsing ends
                            // without another pullTag.
                            resultArray.put(objIndex,obj);
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }
						break;
				}

				eventType = xml.next();
			}

			// A reply with no pullTag start tag yields null rather than an empty array.
			if(isStart==false)
			{
				resultArray = null;
			}

			conn.disconnect();
        }catch(IOException e1){
            Log.e(logTag, "webGet_exception" + e1.getMessage());
			resultArray = new JSONArray();


			JSONObject inner_obj = new JSONObject();
			try {
				// The value is the exception's Class object, so callers detect this failure by an
				// "error" field in element 0.
				inner_obj.put("error",e1.getClass());
				resultArray.put(0,inner_obj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch(XmlPullParserException e2){
			e2.printStackTrace();
			resultArray = null;

		}
        return resultArray;
	}

    /**
     * Posts the parameters as a flat JSON object of strings and returns {"result":"success"} for
     * status 200. Any other status, or an IOException (including a malformed URL), gives result
     * "fail" with a data map of message, code and constant. The response body is never read.
     */
    public Map<String, Object> requestJsonMap(String url,Map<String, String> requestparams, Map<String, String> responseTag,String tag,String charset)
    {
        String reqUrl = this.baseUrl + url;

        try{
            URL targetUrl = new URL(reqUrl);
            HttpURLConnection conn = (HttpURLConnection) targetUrl.openConnection();

            // Connect timeout is 1 second here, a third of the XML request's.
            conn.setConnectTimeout(1000);
            conn.setDefaultUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("content-type","application/json");

            StringBuffer sb= new StringBuffer();

            sb.append("{");

            // With no params the body is "{}"; {a=1} gives {"a":"1"}. Keys and values are quoted
            // and escaped as JSON strings.
            for (Map.Entry<String, String> entry : requestparams.entrySet())
            {
                sb.append(JSONObject.quote(entry.getKey())+":").append(JSONObject.quote(String.valueOf(entry.getValue()))+",");
            }

            // drop the trailing comma
            if(sb.charAt(sb.length()-1) == ',')
            {
                sb.deleteCharAt(sb.length()-1);
            }

            sb.append("}");

            // The body is encoded as UTF-8.
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(),"UTF8");
            writer.write(sb.toString());
            writer.flush();
            writer.close();

            Map<String, Object> resultMap = new HashMap<String, Object>();

            // Only exactly 200 counts as success, so 201 or 204 still report fail.
            if(conn.getResponseCode()==200)
            {
                resultMap.put("result","success");
            }
            else
            {
                resultMap.put("result","fail");

                Map<String, String> error_data = new HashMap<String, String>();
                error_data.put("message","서버와의 통신이 원할 하지 않습니다.\n네트워크 연결 확인 후 재시도 부탁 드립니다.");
                error_data.put("code","TF0001");
                error_data.put("constant","ERROR");

                resultMap.put("data",error_data);
            }

            conn.disconnect();

            return resultMap;

        }catch(IOException e1) {

            // Same failure shape as the non-200 branch, so callers can handle both alike.
            Map<String, Object> resultMap = new HashMap<String, Object>();

            resultMap.put("result","fail");

            Map<String, String> error_data = new HashMap<String, String>();
            error_data.put("message","서버와의 통신이 원할 하지 않습니다.\n네트워크 연결 확인 후 재시도 부탁 드립니다.");
            error_data.put("code","TF0001");
            error_data.put("constant","ERROR");

            resultMap.put("data",error_data);

            return resultMap;
        }
    }
}
