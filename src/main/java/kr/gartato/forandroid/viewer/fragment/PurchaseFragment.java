/*
 * Shows a purchase screen for one episode and sends the buy or rent request. The caller hands in a
 * nested map through setContent, and updateView fills the labels from it, plus either the fixed
 * purchase and rent buttons or up to six buttons described by a "btnNew" map. A tap disables the
 * buttons, and requestPurchase computes the order id and projected balance, records an
 * overlap-check row and starts PurchaseTask. That task posts the request off the main thread,
 * shows an alert, fires the optional logging calls, deletes the overlap-check row and re-enables
 * the buttons. Navigation and success are reported to the host activity through
 * MapSink.applyValues.
 */
package kr.gartato.forandroid.viewer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductCategoryModel;
import com.igaworks.commerce.IgawCommerceProductModel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiClient;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.WebClient;
import kr.gartato.forandroid.viewer.MapSink;

/**
 * Holds per-purchase state in fields that are written by requestPurchase and read later by the two
 * background tasks, so only one purchase at a time is expected, which the disabled buttons
 * enforce.
 */
@SuppressLint("NewApi")
public class PurchaseFragment extends Fragment{

	public static final String logUrl = ApiConfig.LOG_URL;
	public static final String purchaseUrl = ApiConfig.PURCHASE_URL;
	/**
	 * Base URL for the gold charge page, opened in an external viewer by the charge button.
	 */
	public static final String chargeUrl = ApiConfig.CHARGE_URL;  //Charge Url

	/**
	 * Host activity, cast in onAttach; it receives maps whose "action" key is "back" or
	 * "purchaseSuccess".
	 */
	private MapSink viewerListener;

	private View rootView = null;
	private ImageButton backButton;
	private ImageButton favorButton;
	private TextView titleView;
	private TextView subjectView;
	private TextView goldBalanceView;
	private TextView goldBalanceImageView;
	private TextView purchaseCostView;
	private TextView rentalCostView;
	private FrameLayout purchaseLayout;
    private FrameLayout rentLayout;
    private ImageButton goldChargeButton;
    private ImageView noneClickView;

    /**
     * Parsed numeric costs stored by updateView from the "NE" map's costPurchase and costRental
     * values.
     */
    private double costPurchase;
    private double costRental;

    /**
     * Expected to be a HashMap whose "content" entry holds the "NE", "N", "ssSign" and optional
     * "btnNew" data and whose "wallet" entry holds "mbGold"; it stays null until setContent is
     * called.
     */
    private Object content;

    /**
     * Set by requestPurchase and read by PurchaseTask and RecobellLogTask after the request
     * returns, to build logs and delete the overlap-check row.
     */
    private String itemId = "";
    private String neSrl = "";
    private String orderId = "";
    private String price = "";
	/**
	 * Stores an overlap-check row per attempt, saved before the request and deleted once the
	 * result is handled.
	 */
	private BookmarkDatabase orderTracker;

	private LinearLayout textLayout;
	private LinearLayout imageLayout;
	private TextView buyTopView;
	/**
	 * The "btnNew" map keyed by button type; updateView rewrites each entry with defaults merged
	 * in, and requestPurchase and PurchaseTask read those merged entries back by the same key.
	 */
	private HashMap<String,Object> newButtonData = null;

	/**
	 * Resource ids of the six configurable buttons, disabled while a request runs and re-enabled
	 * in onPurchaseResult.
	 */
	int[] buttonIds = {R.id.rl_btn01, R.id.rl_btn02, R.id.rl_btn03, R.id.rl_btn04, R.id.rl_btn05, R.id.rl_btn06};

	/**
	 * Handles the two fixed buttons, mapping them to the type codes "P" for purchase and "R" for
	 * rent.
	 */
	private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both fixed buttons are disabled first so a second tap cannot start another request
            // before onPurchaseResult enables them again.
            purchaseLayout.setEnabled(false);
            rentLayout.setEnabled(false);

            switch(view.getId()) {
                case R.id.purchase_purchase_by_gold_frameLayout:
                    requestPurchase("P");
					break;
                case R.id.purchase_rent_by_gold_frameLayout:
                    requestPurchase("R");
					break;
            }
        }
    };

	/**
	 * Registering a listener makes the container clickable, so taps on the screen's background are
	 * consumed here and do nothing.
	 */
	private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
			return ;
        }
    };

	/**
	 * Routes back, gold charge and configurable-button taps; clicks from other views registered
	 * here, such as the favorite button, match no branch and have no effect.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if(v.getId() == R.id.buy_top_back_imageButton){
				Map<String, Object> options  = new HashMap();
				options.put("action", "back");
				viewerListener.applyValues(options);
			}
			else if(v.getId() == R.id.ivGoldCharge){
				// Reads the same nested content map as updateView; a charge tap before setContent
				// would fail on the null content.
				HashMap<String, Object> content = (HashMap)(((HashMap)PurchaseFragment.this.content).get("content"));
				HashMap<String, Object> neContent = (HashMap)content.get("NE");

				String redirectUrl = "gartato://param?nvSrl="+(String)neContent.get("neNvSrl")+"&neSrl="+(String)neContent.get("neSrl");

				Uri uri = Uri.parse(chargeUrl).buildUpon().
						appendQueryParameter("menu", "order_mobile").
						appendQueryParameter("redirect_url", redirectUrl).
						appendQueryParameter("payuxid", getCookieValue("UXID")).build();

				// Opens the charge page through an ACTION_VIEW intent and then records a retention
				// event with IgawAdbrix.
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
				IgawAdbrix.retention("order_mobile(APP)");
			}
			else if (v.getId() == R.id.rl_btn01 || v.getId() == R.id.rl_btn02 || v.getId() == R.id.rl_btn03
					|| v.getId() == R.id.rl_btn04 || v.getId() == R.id.rl_btn05 || v.getId() == R.id.rl_btn06) {

				// All six configurable buttons are disabled, not only the tapped one, so no second
				// request can start while one is in flight.
				for(int i=0; i< buttonIds.length; i++) {
					RelativeLayout rLayout = (RelativeLayout)rootView.findViewById(buttonIds[i]);
					rLayout.setEnabled(false);
				}

				// The tag is the btnNew key set in updateView, so requestPurchase looks up this
				// button's merged data by that key.
				requestPurchase(v.getTag().toString());

			}

		}
	};

	/**
	 * Builds the order data for one attempt and starts PurchaseTask; it overwrites the shared
	 * price, itemId, neSrl and orderId fields that the result handler and log task read later.
	 */
	private void requestPurchase(String purchaseType) {

		HashMap<String, Object> content = (HashMap)(((HashMap)this.content).get("content"));
		HashMap<String, Object> neContent = (HashMap)content.get("NE");
		HashMap<String, Object> wallet = (HashMap)(((HashMap)this.content).get("wallet"));

		String curlUsed = "";
		// mbGold is parsed to compute the balance the user would have after paying, which is shown
		// only if the server reports success.
		long gold = Long.parseLong(wallet.get("mbGold").toString());

		String itemType = "";

		// 새로운 버튼이 있는 경우
		if(this.newButtonData != null) {
			// This relies on updateView having merged defaults into the entry, since "cost" and
			// "curlUsed" come from those defaults when the server omits them; "npu" has no
			// default.
			HashMap<String,Object> curButtonData = (HashMap<String,Object>) newButtonData.get(purchaseType);

			itemType = curButtonData.get("npu").toString();
			price = curButtonData.get("cost").toString();
			curlUsed = curButtonData.get("curlUsed").toString();

			// Gold is deducted only when curlUsed is "true", so a button with curlUsed "false"
			// leaves the projected balance unchanged.
			if(curlUsed.equals("true")) {
				gold = gold - Integer.valueOf(price);
			}
		}
		else { // 기존 버튼을 사용할 경우
			// Any type other than "P" is treated as rent on the fixed-button path.
			if (purchaseType.equals("P")) {
				gold = gold - (Integer) neContent.get("costPurchase");
				price = neContent.get("costPurchase").toString();

			} else {
				gold = gold - (Integer) neContent.get("costRental");
				price = neContent.get("costRental").toString();

			}
			itemType = purchaseType;

		}


		// For example, a wallet of 1500 and a cost of 300 give the text "1,200", later shown as
		// the new balance.
		String goldBalance = formatNumber(String.valueOf(gold));
		itemId = neContent.get("neNvSrl").toString();
		neSrl = neContent.get("neSrl").toString();

		HashMap<String, String> purchaseInfo = new HashMap<String, String>();
		purchaseInfo.put("uxid", getCookieValue("UXID"));
		purchaseInfo.put("nvSrl", neContent.get("neNvSrl").toString());
		purchaseInfo.put("neSrl", neContent.get("neSrl").toString());

		// Marks this item as in progress before the request; onPurchaseResult deletes the row with
		// the same uxid, nvSrl and neSrl keys.
		orderTracker.saveOverlapCheck(purchaseInfo);

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);

		// Integer.valueOf throws if the UXID cookie is empty or not numeric; otherwise a UXID of
		// 42 becomes "0000000042".
		String uxid = String.format("%010d", Integer.valueOf(getCookieValue("UXID")));
		// With itemType "P", nvSrl "12" and neSrl "34" the id is "P-12-34-M" followed by the
		// four-digit year and the padded UXID; onPurchaseResult splits on "-" and reads the first
		// part back as the category.
		orderId = itemType +"-" + neContent.get("neNvSrl").toString()+"-"+neContent.get("neSrl").toString()+"-M"+String.valueOf(year)+uxid;

		// The task reads these by position as 0 nvSrl, 1 neSrl, 2 button type key, 3 ssSign and 4
		// projected balance text.
		String[] purchaseOptions = {neContent.get("neNvSrl").toString(), neContent.get("neSrl").toString(), purchaseType, (String) content.get("ssSign"), goldBalance};

		PurchaseTask purchase = new PurchaseTask();
		purchase.execute(purchaseOptions);

	}

	// 가격에 ,가 붙기위해
	protected String formatNumber(String arg0){
		// Groups digits by thousands, so "1234567" becomes "1,234,567" and "0" stays "0"; empty
		// input gives "", and non-numeric input throws NumberFormatException.
		if(arg0.length() == 0 ) return "";

		long longNum = Long.parseLong(arg0);
		java.text.DecimalFormat df = new java.text.DecimalFormat("###,###");
		String formated = df.format(longNum);
		return formated;
	}

	/**
	 * Must run after setContent and after onCreateView has bound the views; a null content leaves
	 * the screen unchanged.
	 */
	public void updateView(){

		if(content == null) {
            return;
        }

		HashMap<String, Object> content = (HashMap)(((HashMap)this.content).get("content"));
		HashMap<String, Object> wallet = (HashMap)(((HashMap)this.content).get("wallet"));
		HashMap<String, Object> options = (HashMap)(content.get("NE"));

		// 새로운 버튼 정보가 있는지 여부
		try {
			// A missing "btnNew" gives null, and a value that is not a map is caught by the cast,
			// so either way the fixed buttons are used.
			this.newButtonData = (HashMap<String,Object>) content.get("btnNew");
		}
		// 없으면 기존에 있던 버튼 사용
		catch(Exception e) {
			this.newButtonData = null;
		}


		if( "none".equals("block") ) {
			textLayout.setVisibility(View.GONE);
			buyTopView.setVisibility(View.GONE);
			imageLayout.setVisibility(View.VISIBLE);

			Typeface ttf = Typeface.createFromAsset(rootView.getContext().getAssets(), "font/nanumgothic.ttf" );
			Typeface ttfbold = Typeface.createFromAsset(rootView.getContext().getAssets(), "font/nanumgothicbold.ttf" );
			TextView imageView01=(TextView)rootView.findViewById(R.id.tvBuyTopImg);
			TextView imageView02=(TextView)rootView.findViewById(R.id.tvmyGoldImg);
			TextView imageView03=(TextView)rootView.findViewById(R.id.tvGoldTextImg);
			TextView imageView04=(TextView)rootView.findViewById(R.id.purchase_gold_balance_textViewImg);
			imageView01.setTypeface(ttfbold);
			imageView02.setTypeface(ttf);
			imageView03.setTypeface(ttf);
			imageView04.setTypeface(ttf);

		}
		else {
			imageLayout.setVisibility(View.GONE);
			textLayout.setVisibility(View.VISIBLE);
			buyTopView.setVisibility(View.VISIBLE);
		}

		String subject = (String)(((HashMap)options).get("neSubject"));
		String title = (String)(((HashMap)(((HashMap)content).get("N"))).get("nvTitle"));
		// The balance shown here comes straight from the wallet, while the balance after a
		// successful purchase comes from requestPurchase's projection.
		String goldBalance = formatNumber((String)wallet.get("mbGold"));
		String costPurchase = formatNumber(((HashMap)content.get("NE")).get("costPurchase").toString());
		String costRental = formatNumber(((HashMap)content.get("NE")).get("costRental").toString());

		// These parse as doubles, so a missing costPurchase or costRental entry throws from
		// toString before any view is updated.
		this.costPurchase = Double.valueOf(((HashMap)content.get("NE")).get("costPurchase").toString());
		this.costRental = Double.valueOf(((HashMap)content.get("NE")).get("costRental").toString());

		// 새로운 버튼이 없을 경우 기존거 사용
		if(this.newButtonData == null) {
			((LinearLayout)rootView.findViewById(R.id.ly_old_btn_view)).setVisibility(View.VISIBLE);
		}
		// 새로운 버튼이 있을 경우
		else {
			// The button count chooses how many of the three button rows are visible: one row for
			// 1 or 2 buttons, two rows for 3 or 4, and three rows for 5 or 6.
			final int buttonCnt = newButtonData.size();
			final int[] rlBtn = {R.id.rl_btn01, R.id.rl_btn02, R.id.rl_btn03, R.id.rl_btn04, R.id.rl_btn05, R.id.rl_btn06};
			final int[] tvBtnTitle = {R.id.tv_title01, R.id.tv_title02, R.id.tv_title03, R.id.tv_title04, R.id.tv_title05, R.id.tv_title06};
			final int[] tvBtnContent = {R.id.tv_content01, R.id.tv_content02, R.id.tv_content03, R.id.tv_content04, R.id.tv_content05, R.id.tv_content06};
			final int[] ivBtnBlock = {R.id.iv_block01, R.id.iv_block02, R.id.iv_block03, R.id.iv_block04, R.id.iv_block05, R.id.iv_block06};

			LinearLayout lyLayout01 =  (LinearLayout) rootView.findViewById(R.id.ly_btnlayout01);
			LinearLayout lyLayout02 =  (LinearLayout) rootView.findViewById(R.id.ly_btnlayout02);
			LinearLayout lyLayout03 =  (LinearLayout) rootView.findViewById(R.id.ly_btnlayout03);

			// 버튼 위치 조정
			if(buttonCnt < 3) { // 1, 2개 일경우
				lyLayout01.setVisibility(View.VISIBLE);
				lyLayout02.setVisibility(View.GONE);
				lyLayout03.setVisibility(View.GONE);
			}
			else if(buttonCnt >= 5){ // 5, 6개 일경우
				lyLayout01.setVisibility(View.VISIBLE);
				lyLayout02.setVisibility(View.VISIBLE);
				lyLayout03.setVisibility(View.VISIBLE);
			}
			else { // 3,4 개일경우
				lyLayout01.setVisibility(View.VISIBLE);
				lyLayout02.setVisibility(View.VISIBLE);
				lyLayout03.setVisibility(View.GONE);
			}

			// oddFlag is true only for an odd count above one; it shifts every button after the
			// first up by one slot, leaving slot index 1 unused.
			boolean oddFlag = (buttonCnt % 2 ==0)  ? false : true;
			if(buttonCnt == 1) oddFlag = false;
			int j=0;

			// Copying into a TreeMap orders the buttons by their keys, so the screen order follows
			// key order and not HashMap order.
			TreeMap<String, Object> newTreeMap = new TreeMap<String, Object>(newButtonData);
			Set set = newTreeMap.keySet();

			for (Iterator iterator = set.iterator();  iterator.hasNext();)
			{
				int buttonNo;
				// For 3 buttons the slots used are 0, 2 and 3, and for 4 buttons they are 0, 1, 2
				// and 3.
				if(j == 0) buttonNo = 0;
				else {
					buttonNo = (oddFlag==true) ? j+1 : j;
				}

				// Defaults for every field this method and the purchase flow read, so a button
				// entry only needs the values it overrides.
				HashMap<String,Object> cDefaultData = new HashMap<String, Object>();
				cDefaultData.put("npuMethod",""); // 결재방법
				cDefaultData.put("cost","0");   // 비용
				cDefaultData.put("curlUsed","true"); // 골드 차감 여부
				cDefaultData.put("igworksLog","true"); // Igaworks(로그 기록할지 flag)
				cDefaultData.put("recovalLog","true"); // recobell(로그 기록할지 flag)

				cDefaultData.put("backgroundColor","#3f5a65"); // 배경 색상
				cDefaultData.put("title",""); // 타이틀
				cDefaultData.put("titleColor","#FFFFFF"); // 타이틀 색상
				cDefaultData.put("content",""); // 내용
				cDefaultData.put("contentColor","#FFFFFF"); // 내용 색상
				cDefaultData.put("btnBlock","block"); // 블락 이미지 표시 여부

				String typeKey = (String) iterator.next();
				HashMap<String, Object> curData = (HashMap<String, Object>) newButtonData.get(typeKey);
				// The merged map is written back into newButtonData so that requestPurchase and
				// PurchaseTask see the defaults too, such as curlUsed, igworksLog and recovalLog
				// set to "true".
				curData = ApiConfig.mergeDefaults(cDefaultData, curData);
				newButtonData.put(typeKey, curData);

				String localBackgroundColor = curData.get("backgroundColor").toString();
				String localTitle = curData.get("title").toString();
				String localTitleColor = curData.get("titleColor").toString();
				String localContent = curData.get("content").toString();
				String localContentColor = curData.get("contentColor").toString();
				String localBtnBlock = curData.get("btnBlock").toString();

				// 버튼 노출
				RelativeLayout localRelativeLayout = (RelativeLayout)rootView.findViewById(rlBtn[buttonNo]);
				localRelativeLayout.setVisibility(View.VISIBLE);
				// The key stored as the tag is what buttonClickListener passes on to
				// requestPurchase as the purchase type.
				localRelativeLayout.setTag(typeKey);
				localRelativeLayout.setOnClickListener(buttonClickListener);
				GradientDrawable gradient = (GradientDrawable)localRelativeLayout.getBackground();
				// The background is assumed to be a GradientDrawable, and Color.parseColor throws
				// IllegalArgumentException on a malformed color string.
				gradient.setColor(Color.parseColor(localBackgroundColor));

				// 타이틀 노출
				TextView localTview = (TextView) rootView.findViewById(tvBtnTitle[buttonNo]);
				if (localTitle.equals("")) {
					localTview.setVisibility(View.GONE);
				} else {
					localTview.setVisibility(View.VISIBLE);
					localTview.setText(localTitle);
					localTview.setTextColor(Color.parseColor(localTitleColor));
				}

				// 컨텐츠 노출
				TextView localCview = (TextView) rootView.findViewById(tvBtnContent[buttonNo]);
				if (localContent.equals("")) {
					localCview.setVisibility(View.GONE);
				} else {
					// The first button's content text is set to 14dip only when the count is odd,
					// including a single button, which is the case where that button has a row to
					// itself.
					if (buttonCnt % 2 != 0 && j == 0) {
						localCview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					}
					localCview.setVisibility(View.VISIBLE);
					localCview.setText(localContent);
					localCview.setTextColor(Color.parseColor(localContentColor));
				}


				// 버튼 블락 이미지 처리
				ImageView ivBlock = (ImageView) rootView.findViewById(ivBtnBlock[buttonNo]);
				// The block image is hidden when btnBlock is "block", which is the default, and
				// shown for any other value; taps on it go to the same listener.
				ivBlock.setVisibility((localBtnBlock.equals("block")) ? View.GONE : View.VISIBLE);
				ivBlock.setOnClickListener(buttonClickListener);

				// The check runs after the button is drawn, so the loop ends after the sixth key
				// and any later keys are not shown.
				if(j > 4) break; // 최대 6개의 버튼만 보여줌
				j++;
			}
		}

		subjectView.setText(subject);
		titleView.setText(title);
		goldBalanceView.setText(goldBalance);
		goldBalanceImageView.setText(goldBalance);
		purchaseCostView.setText(costPurchase);

		// The formatted rental cost is "0" only when the cost is zero; the none-click image is
		// then shown and the rent price is replaced by a fixed label.
		if(costRental.equals("0")) {
			noneClickView.setVisibility(View.VISIBLE);
			rentalCostView.setText("대여불가");
		}
		else {
			noneClickView.setVisibility(View.GONE);
			rentalCostView.setText(costRental);
		}
	}

	/**
	 * Stores the map read by updateView and requestPurchase; it does not refresh the views by
	 * itself.
	 */
	public void setContent(Object content) {
		this.content = content;
	}

    /**
     * Returns the value of the first cookie for ApiConfig.COOKIE_URL whose trimmed text starts
     * with the key. With "a=1; UXID=42" and key "UXID" the result is "42", and the result is ""
     * when nothing matches.
     */
    protected String getCookieValue(String key) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(ApiConfig.COOKIE_URL);
        String cookieVal = "";
        // getCookie returns null when no cookies are stored for the URL, and split would then
        // throw.
        String[] splitValues = cookieString.split(";");

        for (String l_data : splitValues) {
            // The match is a prefix test, so any cookie whose name begins with the key also
            // matches.
            if (l_data.trim().indexOf(key) == 0) {
                String[] tmpValue = l_data.trim().split("=");
                // Only the text between the first and second "=" is kept, and a matching entry
                // with no "=" gives "".
                if( tmpValue.length >1 ){
                    cookieVal = tmpValue[1];
                }
                break;
            }
        }
        return cookieVal;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement MapSink, or this cast throws ClassCastException.
		viewerListener = (MapSink)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A new BookmarkDatabase is created for each inflated view, which the click handlers and
		// tasks use through orderTracker.
		rootView = inflater.inflate(R.layout.viewer_purchase_layout, null);
		this.orderTracker = new BookmarkDatabase(rootView.getContext());

		backButton = (ImageButton) rootView.findViewById(R.id.buy_top_back_imageButton);
		this.textLayout = (LinearLayout) rootView.findViewById(R.id.ly_txt_pur);
		this.imageLayout = (LinearLayout) rootView.findViewById(R.id.ly_img_pur);
		this.buyTopView = (TextView) rootView.findViewById(R.id.tvBuyTop);
		titleView = (TextView) rootView.findViewById(R.id.buy_top_title_textView);
		subjectView = (TextView) rootView.findViewById(R.id.buy_top_subject_textView);
		favorButton = (ImageButton) rootView.findViewById(R.id.buy_top_favor_imageButton);
		goldBalanceView = (TextView) rootView.findViewById(R.id.purchase_gold_balance_textView);
		goldBalanceImageView = (TextView) rootView.findViewById(R.id.purchase_gold_balance_textViewImg);
		purchaseCostView = (TextView) rootView.findViewById(R.id.tvGBuyNumber);
		rentalCostView = (TextView) rootView.findViewById(R.id.tvCBuyNumber);
		purchaseLayout = (FrameLayout) rootView.findViewById(R.id.purchase_purchase_by_gold_frameLayout);
        rentLayout = (FrameLayout) rootView.findViewById(R.id.purchase_rent_by_gold_frameLayout);
        goldChargeButton = (ImageButton) rootView.findViewById(R.id.ivGoldCharge);
        noneClickView = (ImageView) rootView.findViewById(R.id.iv_none_click);
		LinearLayout llAllView = (LinearLayout) rootView.findViewById(R.id.ly_all_view);

		backButton.setOnClickListener(buttonClickListener);
		favorButton.setOnClickListener(buttonClickListener);
		goldChargeButton.setOnClickListener(buttonClickListener);
		noneClickView.setOnClickListener(buttonClickListener);
		// Background taps go to the empty listener so they are consumed here.
		llAllView.setOnClickListener(emptyClickListener);

		purchaseLayout.setOnClickListener(purchaseClickListener);
		rentLayout.setOnClickListener(purchaseClickListener);
		// Fills the views right away, so content should already be set when the fragment is first
		// shown.
		updateView();

		return rootView;
	}

	/** 리코밸 로그
	 *
	 */
	private class RecobellLogTask  extends AsyncTask{

		/**
		 * Stays 0 on success; sendLog returns 10 when any exception is caught.
		 */
		public int resultCode = 0;
		Map<String, Object> params = new HashMap();

		/**
		 * Sends an "order" log using the itemId, orderId and price fields that requestPurchase set
		 * for the purchase that just succeeded; the options passed in are not read.
		 */
		protected Integer sendLog(String... options) {
			try {
				// parameter String to Map
				String targetUrl = ApiConfig.logReceiverUrl;
				String cuid = "YOUR_RECOBELL_CUID";
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("cuid", cuid);
				requestParams.put("pcId", getCookieValue("RB_PCID"));
				requestParams.put("sessionId", getCookieValue("RB_SSID"));
				requestParams.put("device", "MA");
				// The three cookie values come from getCookieValue and are "" when a cookie is
				// absent.
				requestParams.put("itemId", itemId);
				requestParams.put("userId", getCookieValue("UXID"));
				requestParams.put("orderId", orderId);
				requestParams.put("price", price);
				requestParams.put("orderPrice", price);
				requestParams.put("quantity", "1");
				requestParams.put("type", "order");
				requestParams.put("serchTerm", "");
				Map<String, String> charParsOptions = new HashMap<String, String>();
				charParsOptions.put("idx", "");
				WebClient webClient = new WebClient(targetUrl);

				webClient.requestJsonMap("", requestParams, charParsOptions, "item", "UTF-8");

				// update param to server

			} catch (Exception e) {
				Log.e("", "GET:" + e);
				Log.e("", "GET:" + e.toString());
				Log.e("", "GET:" + e.getLocalizedMessage());
				// Every failure, including a network or parse error, is logged and reduced to code
				// 10, so a log failure never reaches the purchase flow.
				return 10;
			}

			return this.resultCode;
		}


		protected void onLogResult(Integer resultCode) {
		}

		@Override
		protected Object doInBackground(Object[] options) {
			return sendLog((String[]) options);
		}

		@Override
		protected void onPostExecute(Object resultCode) {
			onLogResult((Integer) resultCode);
		}

		@Override
		protected void onPreExecute() {
		}
	}

	private class PurchaseTask extends AsyncTask {
		public int resultCode = 0;

		Map<String, Object> resultMap = new HashMap();
		/**
		 * The dialog is built from getActivity() when the task is constructed, so a PurchaseTask
		 * must be created while the fragment is attached.
		 */
		private final ProgressDialog progressDialog  = new ProgressDialog(getActivity());
		private String purchasedNeSrl = "";
		private String priceText = "";

		/**
		 * Runs off the main thread; it returns the button type key from options[2] on success,
		 * which onPurchaseResult uses to look up that button's data, or the string "error" on any
		 * failure.
		 */
		protected String sendPurchaseRequest(String... options) {
			try {
				String npuType = "";
				String npuMethod = "";
				HashMap<String, Object> addVariable = null;

				// Fixed buttons use method "G" and a type derived from "P" or any other code.
				if( newButtonData == null ) { // 이전형식 버튼
					npuMethod = "G";
					npuType = (options[2].equals("P")) ? "selective-purchase" : "selective-rent";
				}
				else { // 새로운 버튼
					// For a configurable button, a missing npuType makes toString throw, the
					// exception is caught, and the request is never sent.
					HashMap<String, Object> typeButton = (HashMap<String, Object>) newButtonData.get(options[2]);
					try {
						npuType = typeButton.get("npuType").toString();
					}catch(Exception e) {
						return "error";
					}

					try {
						npuMethod = typeButton.get("npuMethod").toString();
					} catch(Exception e){
						npuMethod = "";
					}

					try {
						addVariable = (HashMap<String, Object>)typeButton.get("addVariable");
					} catch(Exception e){
					}
				}

				String service = "novel.mobile";
				String scope = "purchasing";

				// parameter String to Map
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("service", service);
				requestParams.put("scope", scope);
				requestParams.put("UXID", getCookieValue("UXID"));
				requestParams.put("nvSrl", options[0]);
				requestParams.put("npuItems", options[1]);
				requestParams.put("npuType", npuType);
				requestParams.put("npuMethod", npuMethod);

				// Every entry of the button's addVariable map is added as an extra request field,
				// with a null value sent as "", and a key that matches a field set above replaces
				// its value.
				if(addVariable != null){
					Iterator<String> iterator = addVariable.keySet().iterator();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						String returnVal = "";
						try {
							returnVal = addVariable.get(key).toString();
						} catch(Exception e ){
						}

						requestParams.put(key, returnVal);
					}
				}

				// ssSign is put after the extra variables, so an addVariable entry named ssSign
				// cannot override it.
				requestParams.put("ssSign", options[3]);
				// Saved for the result handler: the neSrl reported on success and the projected
				// balance text shown after it.
				this.purchasedNeSrl = options[1];
				this.priceText = options[4];

				Map<String, String> charParsOptions =  new HashMap<String, String>();
				charParsOptions.put("parserKey",  "UTF-8");
				charParsOptions.put("returnCode",  "result");

				ApiClient webClient = new ApiClient(purchaseUrl);
				// requestPost needs a Context, taken from rootView, so the view must still exist
				// when the background step runs.
				this.resultMap = webClient.requestPost("", requestParams, charParsOptions, "item", "UTF-8", rootView.getContext());

				// update param to server
			} catch (Exception e) {
				ApiConfig.log("purchas", "GET:" + e);
				ApiConfig.log("purchas", "GET:" + e.toString());
				ApiConfig.log("purchas", "GET:" + e.getLocalizedMessage());
				return "error";
			}
			// Any exception thrown above, including one from the POST, returns "error" before this
			// line.
			return options[2];
		}

		/**
		 * Runs on the main thread with the value returned by sendPurchaseRequest; it shows the
		 * outcome, logs a success, deletes the overlap-check row and re-enables every button.
		 */
		protected void onPurchaseResult(String options) {
			HashMap<String, String> onPurhcaseReuslt = null;

			// error 가 아닐경우
			if( options.equals("error") == false) {
				// A result is handled only while the progress dialog is still showing; otherwise
				// no alert appears and the overlap-check row is not deleted.
				if (this.progressDialog.isShowing() ) {
					this.progressDialog.dismiss();

					// A null result map also skips the alert and the row deletion, although the
					// buttons below are still re-enabled.
					if (this.resultMap != null) {

						String purchaseResult = this.resultMap.get("result").toString();
						Map<String, Object> data = (Map<String, Object>) this.resultMap.get("data");
						AlertDialog.Builder builder = new AlertDialog.Builder((Activity) viewerListener);
						builder.setMessage(((String) data.get("message")));
						builder.setCancelable(false);

						if(purchaseResult.equals("success")) {


							// 새로운 버튼 정보가 없을 경우
							String recobellLog = "";
							String igworksLog = "";
							String activityTitle = "";
							String activityContent = "";

							if(newButtonData == null) {
								recobellLog = "true";
								igworksLog = "true";
								activityTitle = "";
								activityContent = "";
							}

							// 새로운 버튼 정보가 있을 경우
							else {
								// The key is the button type returned by sendPurchaseRequest, and
								// the merged defaults make igworksLog, recovalLog, title and
								// content present.
								HashMap<String, Object> curHash = (HashMap<String, Object>) newButtonData.get(options);
								igworksLog = curHash.get("igworksLog").toString();
								recobellLog = curHash.get("recovalLog").toString();
								activityTitle = curHash.get("title").toString();
								activityContent = curHash.get("content").toString();
							}


							// request RecobellLog
							if(recobellLog.equals("true")) {
								// The log task reads the shared itemId, orderId and price fields,
								// so they must not change before it runs, which the disabled
								// buttons ensure.
								RecobellLogTask reco = new RecobellLogTask();
								reco.execute(new String[0]);
							}

							// order ID 분해
							String[] orderIdArr = orderId.split("-");
							// price is the cost string saved by requestPurchase and must parse as
							// a number, or this line throws.
							double cost = Double.valueOf(price);
							String categoryName = "";
							String productName = "";

							// The first part of the order id is the item type: "P" and "R" map to
							// fixed category and product names, and any other npu value becomes
							// the category with the button's title, or its content if the title is
							// empty, as the product name.
							if(orderIdArr[0].equals("P")) {
								categoryName = "purchase";
								productName = "구매";
							}
							else if(orderIdArr[0].equals("R")) {
								categoryName = "rent";
								productName = "대여";
							}
							else {
								categoryName = orderIdArr[0];
								productName = (activityTitle.equals("")) ? activityContent : activityTitle;
							}

							// request Igworks commerce
							if(igworksLog.equals("true")) {
								// Reports one unit at the cost parsed from price, with no
								// discount, in KRW, under category "cat1".
								IgawAdbrix.purchase(PurchaseFragment.this.getActivity(), orderId, IgawCommerceProductModel.create(categoryName,
												productName,       // 상품명
												cost,  // 상품단가
												0.0,             // 할인금액
												1,               // 구매수량
												IgawCommerce.Currency.KR_KRW,               // 화폐단위
												IgawCommerceProductCategoryModel.create("cat1"), // 상품 카테고리
												null),        // 추가항목으로 사용할 키 값
										IgawCommerce.IgawPaymentMethod.MobilePayment);                    // 결재수단
							}

							// 알랏 메세지
							builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									// The host is told the purchase succeeded only after the user
									// dismisses the alert, and it receives the neSrl that was
									// bought.
									Map<String, Object> options  = new HashMap();
									options.put("action", "purchaseSuccess");
									options.put("neSrl", purchasedNeSrl);
									viewerListener.applyValues(options);
								}
							});

							// 잔액변경
							goldBalanceView.setText(priceText);
							// Both balance labels show the projected balance computed in
							// requestPurchase and do not re-read the server's value.
							goldBalanceImageView.setText(priceText);
						}
						else {
							builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						}

						builder.show();
						onPurhcaseReuslt = new HashMap<String, String>();
					}
				}
			}
			else {
				if(this.progressDialog.isShowing() ) {
					this.progressDialog.dismiss();
				}
				onPurhcaseReuslt = new HashMap<String, String>();
			}

			// The row saved by requestPurchase is deleted on the error path and whenever an alert
			// was shown, success or not.
			if (onPurhcaseReuslt != null) {
				onPurhcaseReuslt.put("uxid", getCookieValue("UXID"));
				onPurhcaseReuslt.put("nvSrl", itemId);
				onPurhcaseReuslt.put("neSrl", PurchaseFragment.this.neSrl);

				orderTracker.deleteOverlapCheck(onPurhcaseReuslt);
			}

			this.cancel(true);
			// Re-enables the fixed and configurable buttons that the click listeners disabled, on
			// every path, so a failed attempt can be retried.
			purchaseLayout.setEnabled(true);
			rentLayout.setEnabled(true);

			for(int i=0; i< buttonIds.length; i++) {
				RelativeLayout rLayout = (RelativeLayout)rootView.findViewById(buttonIds[i]);
				rLayout.setEnabled(true);
			}
		}

		@Override
		protected Object doInBackground(Object[] options) {
			// AsyncTask passes its varargs as Object[], and this cast requires the String[] built
			// in requestPurchase.
			return sendPurchaseRequest((String[]) options);
		}

		@Override
		protected void onPostExecute(Object options) {
			// The result is the button type key or "error", as returned by sendPurchaseRequest.
			onPurchaseResult((String) options);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so it stays up until onPurchaseResult dismisses it,
			// and its visibility gates the result handling.
			this.progressDialog.setMessage("Loading...");
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
	}
}
