/*
 * Sends form-encoded POST requests to a base URL and turns each reply into nested Java maps and
 * lists, returned in a map holding "result" ("success" or "fail") and "data". requestPost writes
 * the body, lets a BookmarkDatabase approve the request, reads the reply in the charset named by
 * the headers map, and tries parseJson first. A null from parseJson sends the text through
 * decodeString (inflate, XOR with a key taken from the first char, inflate again) and then
 * parseXml. The BookmarkDatabase is created lazily in trafficLog and kept for later calls. After
 * each request the URL with its body and the reply text go through AesCrypto.encrypt and Base64,
 * and are stored through it.
 */
package kr.gartato.forandroid.database;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApiClient {
    String  baseUrl;
    String xmlParserName="XmlPaser";
    private String baseText = "";
    private JSONArray jsonArrays = new JSONArray();
    private JSONArray jsonArrayBuffer = new JSONArray();
    /**
     * Created from the Context of the first requestPost call that reaches the request check, then
     * reused for every later call on this instance; it both approves requests and stores the
     * traffic log.
     */
    BookmarkDatabase trafficLog = null;
    public ApiClient(String url){
        this.baseUrl = url;
    }

    // TrustManager 에러 발생시 관련 오류(Server did send certificate chain)
    static final HostnameVerifier platformHostnameVerifier = new HostnameVerifier() {
        // Delegates to whatever default verifier HttpsURLConnection holds at the moment of each
        // check.
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    // 플랫폼 기본 인증서 검증을 사용하도록 한다.
    private static void useDefaultSslContext() {
        // Passing null key and trust managers makes the TLS context use the platform defaults.
        // setDefaultSSLSocketFactory is process-wide, so it affects every HttpsURLConnection
        // opened afterwards, not only this client's; requestPost calls this before each https
        // connection. Any failure is only printed, and the previous default stays.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a Map tree for text that is a JSON object, or null when it is not (e.g. an XML or
     * encoded body); requestPost uses that null to switch to the XML path.
     */
    public Object parseJson(String  buf) {
        try {
            JSONObject json = new JSONObject(buf);
            return parseObject(json);
        } catch ( JSONException e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts each element, in order, into a List entry, recursing into nested objects and
     * arrays; strings, numbers, booleans and JSONObject.NULL are stored as JSONArray.get returns
     * them.
     */
    protected Object parseArray(JSONArray json) throws JSONException {
        List<Object> returnList = new ArrayList<Object>();
        Object value = null;

        for ( int i = 0; i < json.length(); i++ ) {
            Object obj = json.get(i);
            if ( obj instanceof JSONObject ) {
                value = parseObject( (JSONObject)obj );
            } else if ( obj instanceof JSONArray ) {
                value = parseArray ( (JSONArray)obj );
            } else {
                value = obj;
            }
            returnList.add( value );
        }
        return returnList;
    }

    /**
     * Same recursion as parseArray but into a HashMap, so the key order of the JSON text is not
     * kept.
     */
    protected Object parseObject(JSONObject json) throws JSONException {
        Iterator<String>    it = json.keys();
        Map<String, Object> returnHashMap = new HashMap<String, Object>();
        Object value = null;

        while ( it.hasNext() ) {
            String key = it.next();
            Object obj = json.get(key);
            if ( obj instanceof JSONObject ) {
                value = parseObject( (JSONObject)obj );
            } else if ( obj instanceof JSONArray ) {
                value = parseArray ( (JSONArray)obj );
            } else {
                value = obj;
            }
            returnHashMap.put(key, value );
        }
        return returnHashMap;
    }

    /**
     * Unpacks the encoded reply: it inflates the raw bytes, strips a key-dependent prefix, XORs
     * the rest with the key, inflates again, then reads the bytes in the given charset. Any
     * exception along the way, such as an empty string, bad deflate data or an unknown charset,
     * makes it return null.
     */
    protected String  decodeString(String s,String encode){
        try{
            // ISO-8859-1 turns each char up to U+00FF into the byte of the same value, so text
            // that was read one byte per char gets its bytes back unchanged.
            byte[] text = new StringBuilder(s).toString().getBytes("ISO-8859-1");
            String hex = bytesToString(text); // 압축 해제 후 문자열로 바꿈

            StringBuilder sb = new StringBuilder(hex);
            char key;
            // Example: if the first inflated char is 0xC4, the key is 0xC4 ^ 0xC7 = 3, so four
            // chars are removed and every remaining char is XORed with 3.
            key=(char) (sb.charAt(0) ^ (char) 0xC7);// 패킷 맨 처음 글자를 XOR 해서 키를 얻음
            // StringBuilder.delete clamps the end to the length, so a key larger than the text
            // empties it instead of throwing.
            sb.delete(0, key+1); // 키 + 1 만큼 패킷 앞부분을 잘라냄
            for (int j = 0; j < sb.length(); j++) { // 나머지 패킷을 키로 XOR
                sb.setCharAt(j, (char)(sb.charAt(j) ^ key));
            }
            // Chars stay below 256 after XOR with a key below 256, so the ISO-8859-1 round trip
            // keeps the bytes exact for the second inflate.
            String unhex =bytesToString(sb.toString().getBytes("ISO-8859-1"));
            // 원하는 캐릭터셋 형태로 바꿈
            StringBuilder str = new StringBuilder(unhex);
            // Only at this step are the bytes read as real text, e.g. as UTF-8 when called from
            // requestPost.
            StringBuilder convert = new StringBuilder(new String(str.toString().getBytes("ISO-8859-1"),encode));

            return convert.toString();
        }catch(Exception e){
            return null;

        }
    }

    /**
     * If inflate returns null after bad data, unzip.length throws NullPointerException, which this
     * method does not catch; decodeString turns it into a null result.
     */
    public String bytesToString(byte[] data) // 압축 해제 후 byte array -> String 변환
    {
        byte[] unzip = inflate( data );
        String result = null;
        try {
            result = new String(unzip, 0, unzip.length, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * headers is not sent to the server. Its "parserKey" entry names the charset for reading the
     * reply and must be present, and "returnCode" names the key of the status object in a JSON
     * reply. return_encode is the charset of the request body, and con is used only to create the
     * BookmarkDatabase.
     */
    public Map<String, Object> requestPost(String url, Map<String, String> params, Map<String, String> headers,String distinction_encode,String return_encode,Context con) {

        String reqUrl = baseUrl + url; //url 명시
        Map<String, Object>    mReturnData = new HashMap<String, Object>(); // Map: 리턴데이타.
        String responseText = ""; // 로그로 남길 응답 내용
        String reqUrlForLog = "";
        try {
            URL httpUrl = new URL(reqUrl);

            HttpURLConnection conn;
            if(httpUrl.getProtocol().toLowerCase().equals("https")) {
                useDefaultSslContext();
                HttpsURLConnection httpsConnection = (HttpsURLConnection) httpUrl.openConnection();
                httpsConnection.setHostnameVerifier(platformHostnameVerifier);
                conn = httpsConnection;
            }
            else
                conn = (HttpURLConnection) httpUrl.openConnection();
            // Only the connect timeout is set, so reading the reply waits as long as the
            // connection default allows.
            conn.setConnectTimeout( 10 * 1000 ); // 10초
            conn.setDefaultUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true); // 데이터 쓰기
            conn.setDoInput(true);  // 데이터 읽기

            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            StringBuffer requestBody = new StringBuffer();

            // Each pair is written as key=value& in the map's iteration order with values as
            // given, so {id=a, pw=b} can give "id=a&pw=b&", with a trailing '&'.
            for(Map.Entry<String, String> entry : params.entrySet() ) {
                requestBody.append(entry.getKey());
                requestBody.append("=");
                requestBody.append(entry.getValue());
                requestBody.append("&");
            }
            // The logged form shows the body as a query string even though it is sent in the POST
            // body.
            reqUrlForLog = reqUrl+"?"+requestBody.toString(); //단말에서 전송한 url 확인용(로그).

            // Opening the output stream starts the connection; flush pushes the body out before
            // the response code is requested.
            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), return_encode);
            PrintWriter writer = new PrintWriter( osw );
            writer.write(requestBody.toString());
            writer.flush();

            // 요청 검사를 통과하지 못하면 프로세스 종료
            if(trafficLog == null){
                trafficLog = new BookmarkDatabase(con);
            }
            // When the database refuses the request, the app's own process is killed, so nothing
            // after this runs and no map is returned.
            if(trafficLog.checkNetworkRequest(reqUrlForLog)){

                // getResponseCode waits for the server's reply; only a 200 reply has its body
                // read.
                if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {

                    // A headers map without "parserKey" makes this throw NullPointerException,
                    // which the IOException handler below does not catch. An unknown charset name
                    // raises UnsupportedEncodingException and ends as a fail result.
                    InputStreamReader isr = new InputStreamReader( conn.getInputStream(), headers.get( "parserKey" ).toString() );
                    StringBuilder result = new StringBuilder();
                    int ch;
                    char[] chara = new char[256];
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 256 chars is appended as it arrives.
                    while(0 < (ch = isr.read(chara))) {
                        result.append(chara, 0, ch);
                    }
                    responseText = result.toString();
                    /*json으로 보내지면 여기 코드로 처리*/
                    Object parseJson = parseJson(responseText);
                    // A null from parseJson means the body is not a JSON object, so it is handled
                    // as the XOR/deflate-encoded XML format. A body that does not decode either
                    // fails as a communication error.
                    if(parseJson == null){ //XmlPaser 등장
                        String decoded = decodeString(responseText,"UTF-8"); // Xml캐릭터셋(디코딩방식)
                        if(decoded == null) throw new IOException("undecodable reply");
                        // parseXml returns null when parsing throws, and that null is still stored
                        // below as data with result success.
                        parseJson = parseXml( decoded );
                        // 로그에는 neContent 부분을 뺀 내용만 남김
                        String [] beforeStr =decoded.split("<neContent>");
                        String[] afterStr = decoded.split("</neContent>");
                        // Keeps only the text before the first <neContent> and after the first
                        // </neContent>. For example "a<neContent>x</neContent>b" logs as "ab".
                        // Without </neContent> (or with nothing after it) afterStr has one element.
                        responseText = beforeStr[0]+(afterStr.length > 1 ? afterStr[1] : "");
                        mReturnData.put( "result", "success" );
                        mReturnData.put( "data", parseJson );
                    }else{
                        Map<String, Object> parseData;
                        // When the reply was read as ISO-8859-1, its chars are turned back into
                        // the raw bytes and parsed again as UTF-8 text, and this second parse
                        // replaces the first.
                        if(headers.get( "parserKey" ).toString().equals("ISO-8859-1")){
                            parseJson = parseJson(new String(responseText.getBytes("iso-8859-1"),"utf-8"));
                        }
                        /* 리턴값에 대한 예외처리 부분 */
                        parseData = (Map<String, Object>) ((Map<String, Object>)parseJson).get(headers.get( "returnCode" ).toString());
                        if ( !parseData.get( "constant").equals( "SUCCESS" ) ) {
                            mReturnData.put( "result", "fail" );
                            HashMap<String, Object> ObjData = new HashMap<String, Object>();

                            ObjData.put("message", parseData.get( "message" ));
                            ObjData.put("code", "TF0001");
                            ObjData.put("constant", "ERROR");

                            mReturnData.put( "data", parseData );
                        } else {
                            mReturnData.put("result", "success");
                            mReturnData.put("data", parseJson);
                        }
                    }
                } else {	// 200 아닐경우
                    // For a non-200 reply the logged text is replaced with a fixed note, and data
                    // carries a fixed message with code SERVERERRORCODE.
                    responseText = "통신 실패. (HttpURLConnection.HTTP_OK 위 경우가 아닌 경우)";
                    mReturnData.put("result", "fail");
                    HashMap<String, Object> ObjData = new HashMap<String, Object>();
                    ObjData.put("message", "서버와의 통신이 원할 하지 않습니다.\n네트워크 연결 확인 후 재시도 부탁 드립니다.");
                    ObjData.put("code", "SERVERERRORCODE");
                    ObjData.put("constant", "ERROR");
                    mReturnData.put("data", ObjData);
                }
                conn.disconnect();
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (IOException e) {
            mReturnData.put("result", "fail");
            HashMap<String, Object> ObjData = new HashMap<String, Object>();

            ObjData.put("message", "서버와의 통신이 원할 하지 않습니다.\n네트워크 연결 확인 후 재시도 부탁 드립니다.");
            ObjData.put("code", "TF0001");
            ObjData.put("constant", "ERROR");
            mReturnData.put("data", ObjData);
            responseText = "통신 실패. 통신 과정 try catch 에서 catch인 경우";
        }
        // Logging runs after each path that returns, whether success or fail. Base64.DEFAULT wraps
        // its output with newline characters, which the space removal leaves in place. Any failure
        // here, including trafficLog still being null because the URL was rejected before it was
        // created, is only printed, and the result map is still returned.
        try {
            String encryptedUrl = AesCrypto.encrypt(reqUrlForLog);
            String encryptedResponse = AesCrypto.encrypt(responseText);
            String base64Url = Base64.encodeToString(encryptedUrl.getBytes(),Base64.DEFAULT).replace(" ","");
            String base64Response = Base64.encodeToString(encryptedResponse.getBytes(),Base64.DEFAULT).replace(" ","");
            trafficLog.logApiCall(base64Url, base64Response);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mReturnData;
    }

    /**
     * Builds a nested HashMap from the XML. saveList holds the path of open elements, and an
     * element is stored as a String until its first child starts, when it becomes a map of its
     * children. Children of "pic" and "viewer-novel-data" go instead into the flat maps
     * contentImgBuf and contentVieBuf, keyed by name plus the running counters k (count of <src>)
     * and vie_k (count of <v-nvsrl>). Any exception, such as missing novel/pics or
     * novel/viewer-novel maps when those elements close, makes it return null.
     */
    protected Object parseXml(String  xmlStr) {
        HashMap<String, Object> contentBuf = new HashMap<String, Object>();
        HashMap<String, Object> contentImgBuf = new HashMap<String, Object>();
        HashMap<String, Object> contentVieBuf = new HashMap<String, Object>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xmlStr));

            List<String> saveList = new ArrayList<String>();
            List<String> saveImgList = new ArrayList<String>();
            List<String> saveViewList = new ArrayList<String>();

            int k = 0,vie_k = 0;
            int parserEvent = parser.getEventType();
            boolean isEnd = true; // 마지막 시작 태그 뒤에 텍스트가 없었으면 true
            HashMap<String, Object> baseMap;
            HashMap<String, Object> baseImgMap;
            HashMap<String, Object> baseViewMap;
            baseMap = contentBuf;
            baseImgMap = contentImgBuf;
            baseViewMap = contentVieBuf;
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        baseMap = contentBuf;
                        baseImgMap = contentImgBuf;
                        baseViewMap = contentVieBuf;
                        String checkDup = null;
                        // The first start tag becomes the root key of contentBuf with an empty
                        // value.
                        if(saveList.size() == 0){
                            contentBuf.put(parser.getName(), "");
                        }else{
                            // Walks from contentBuf down the open path except its last element;
                            // for [novel, pics], baseMap ends at the map under novel and checkDup
                            // is pics.
                            for(int i=0; i < saveList.size()-1; i++){
                                baseMap = ((HashMap<String, Object>) baseMap.get(saveList.get(i)));
                            }
                            checkDup = saveList.get(saveList.size()-1);
                            // A parent still holding a String has no child yet, so its value is
                            // replaced by a new map holding this child, unless the parent is pic
                            // or viewer-novel-data.
                            if(baseMap.get(checkDup) instanceof String){
                                if(checkDup.equals("pic")){
                                    if(parser.getName().equals("src")) {
                                        // Each <src> starts a new picture number, so for
                                        // <pic><src>u</src></pic> with k at 0 the text is stored
                                        // as src1.
                                        k++;
                                    }
                                    contentImgBuf.put(parser.getName(), "");
                                    saveImgList.add(parser.getName());
                                }else if(checkDup.equals("viewer-novel-data")){
                                    if(parser.getName().equals("v-nvsrl")) {
                                        vie_k++;
                                    }
                                    contentVieBuf.put(parser.getName(), "");
                                    saveViewList.add(parser.getName());
                                }else{
                                    HashMap<String, Object> childMap = new HashMap<String, Object>();
                                    childMap.put(parser.getName(), "");
                                    baseMap.put(checkDup, childMap);
                                }
                            }else{
                                HashMap<String, Object> childMap = ((HashMap<String, Object>) baseMap.get(checkDup));
                                childMap.put(parser.getName(), "");
                            }
                        }
                        // Children of pic and viewer-novel-data are not pushed, so while the
                        // parser is inside them the top of saveList stays the parent, and their
                        // end tags leave saveList unchanged.
                        if(checkDup != null && (checkDup.equals("pic") || checkDup.equals("viewer-novel-data"))){
                            //img tag는 다음 depth를 안넣는다
                        }else{
                            saveList.add(parser.getName());
                        }
                        isEnd = true;
                        break;
                    case XmlPullParser.TEXT:
                        baseMap = contentBuf;
                        baseImgMap = contentImgBuf;
                        baseViewMap = contentVieBuf;
                            // Whitespace between elements is also a TEXT event: under a parent
                            // that is already a map it is ignored, but it becomes the value of an
                            // element that is still a String.
                            String depKey = saveList.get(saveList.size()-1);
                            if(depKey.equals("pic")){
                                if(saveImgList.size()>0){
                                    String checkKey = null;
                                    for(int i=0; i < saveImgList.size()-1; i++){
                                        checkKey = saveImgList.get(i);
                                    }
                                    checkKey = saveImgList.get(saveImgList.size()-1);//마지막 id
                                    String valueType = "";
                                    if (parser.getText() == null) {
                                        contentImgBuf.put(checkKey+k, valueType);
                                    }else{
                                        // The key joins the last child name seen with k; for
                                        // example, src with k=2 gives src2.
                                        contentImgBuf.put(checkKey+k, parser.getText());
                                    }
                                }
                            }else if(depKey.equals("viewer-novel-data")) {
                                if (saveViewList.size() > 0) {
                                    String viewkey = null;
                                    for(int i=0; i < saveViewList.size()-1; i++){
                                        viewkey = saveViewList.get(i);
                                    }
                                    viewkey = saveViewList.get(saveViewList.size()-1);
                                    // The same scheme applies to viewer data; for example, the
                                    // text of the first <v-nvsrl> goes under v-nvsrl1.
                                    contentVieBuf.put(viewkey+vie_k, parser.getText());
                                }
                            }else{
                                for(int i=0; i < saveList.size()-1; i++){
                                    baseMap = ((HashMap<String, Object>) baseMap.get(saveList.get(i)));
                                }
                                checkDup = saveList.get(saveList.size()-1);
                                if(baseMap.get(checkDup) instanceof String){
                                    String valueType = "";
                                    // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not
                                    // "<".
                                    if(checkDup.equals("nePostscript")){
                                        //HTML CHAR Type Convert//
                                        valueType = parser.getText();
                                        // Example: "a&lt;b&gt;&nbsp;c" becomes "a<b> c".
                                        valueType = valueType.replace("&nbsp;"," ");
                                        valueType = valueType.replace("&lt;","<");
                                        valueType = valueType.replace("&gt;",">");
                                        valueType = valueType.replace("&amp;","&");
                                        valueType = valueType.replace("&quot;","\"");
                                        if (parser.getText() == null) {
                                            valueType ="";
                                        }
                                    }else if (parser.getText() != null) {
                                        valueType = parser.getText();
                                    }
                                    // Only elements whose value is still a String take the text;
                                    // text directly inside an element that already has children is
                                    // dropped.
                                    baseMap.put(checkDup, valueType);
                                }
                            }
                        isEnd = false;
                         break;
                    case XmlPullParser.END_TAG:
                        // 텍스트 없이 닫힌 viewer-novel-data 하위 태그는 빈 값으로 넣는다.
                        if (isEnd && saveList.get(saveList.size() - 1).equals("viewer-novel-data")) {
                            if (saveViewList.size() > 0) {
                                String viewkey = null;
                                for(int i=0; i < saveViewList.size()-1; i++){
                                    viewkey = saveViewList.get(i);
                                }
                                viewkey = saveViewList.get(saveViewList.size()-1);
                                contentVieBuf.put(viewkey+vie_k, "");
                            }
                        }
                        baseMap = contentBuf;
                        baseImgMap = contentImgBuf;
                        baseViewMap = contentVieBuf;
                        String clsKey = saveList.get(saveList.size() - 1);
                        if (clsKey instanceof String){
                            if(clsKey.equals(parser.getName())){//매칭되면 지움.
                                // List.remove(Object) drops the first equal entry, so when an
                                // element is nested inside another of the same name, the outer
                                // entry is the one removed.
                                saveList.remove(clsKey);
                            }
                        }
                        // The same contentImgBuf instance is stored under novel/pics as pic1, pic2
                        // and so on, so each entry sees the children of all pictures, told apart
                        // by their number suffix.
                        if(parser.getName().equals("pic")){
                            ((HashMap<String, Object>)((HashMap<String, Object>) contentBuf.get("novel")).get("pics")).put("pic"+k,"");
                            ((HashMap<String, Object>)((HashMap<String, Object>) contentBuf.get("novel")).get("pics")).put("pic"+k,contentImgBuf);
                        }
                        // Works like the pic case, but stores under novel/viewer-novel with the
                        // vie_k suffix.
                        if(parser.getName().equals("viewer-novel-data")){
                            ((HashMap<String, Object>)((HashMap<String, Object>) contentBuf.get("novel")).get("viewer-novel")).put("viewer-novel-data"+vie_k,"");
                            ((HashMap<String, Object>)((HashMap<String, Object>) contentBuf.get("novel")).get("viewer-novel")).put("viewer-novel-data"+vie_k,contentVieBuf);
                        }
                        break;
                    default : break;
                }
                parserEvent = parser.next();
            }
        } catch (Exception e) {
            return null;
        }
        return contentBuf;
    }
    /**
     * Inflates zlib-format data, the Inflater default, taking output in chunks the size of the
     * input until the inflater asks for more input. Empty input gives an empty array; data that is
     * not valid zlib makes it print the error and return null.
     */
    public byte[] inflate(byte[] compressedString)
    {
        Inflater decompresser = new Inflater();
        decompresser.setInput(compressedString, 0, compressedString.length);

        byte[] output = null;
        List<Byte> array = new ArrayList<Byte>();
        try {
            while (!decompresser.needsInput()) {
                byte[] buffer = new byte[compressedString.length];
                int count = decompresser.inflate(buffer);
                for(int i = 0; i < count; i++) {
                    array.add(buffer[i]);
                }
            }
            output = new byte[array.size()];
            for(int i = 0; i < output.length; i++) {
                output[i] = array.get(i);
            }
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        // end frees the Inflater's native memory on both the normal path and the error path.
        decompresser.end();
        return output;
    }
}
