/*
 * Builds the reader settings panel as a Fragment. onCreateView inflates the layout, finds every
 * control, restores each control's selection and the preview colors from ViewerPrefs, and wires
 * all of them to the single clickListener. Each click updates the on-screen selection and writes
 * the new value to ViewerPrefs at once, so there is no separate save step. Palette buttons are
 * found by numbered resource names, and a text or background button at index i stands for
 * colorPalette[i]. Custom colors are picked in the ColorPic activity and applied in
 * onActivityResult, and closing is handed to the host Activity through the MapHandler that
 * onAttach stores.
 */
package kr.gartato.forandroid.viewer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.viewer.MapHandler;
import kr.gartato.forandroid.viewer.ViewerPrefs;

/**
 * 뷰어 설정을 위한 프레그먼트
 *
 */
@SuppressLint("NewApi")
public class ViewerSettingFragment extends Fragment {
	/**
	 * Shared table indexed by palette button position: text button i (0 to 14) and background
	 * button i (0 to 16) both read colorPalette[i]. Indices 0 to 14 are opaque ARGB colors.
	 * Indices 15 and 16 hold the plain values 1 and 2, and the code treats these as markers rather
	 * than colors. Storing either one as the background clears the previews to transparent and
	 * resets the pattern to 0. It also makes the pattern tiles 2 to 4 refuse selection. Themes 7
	 * and 8 store these two markers.
	 */
	public static int[] colorPalette = {
		0xffE3EFEF,		//white
		0xff682402,		//brown
		0xff7EEEED,		//blue
		0xffDCE9CF,		//green
		0xff4A665A,		//dark green
		0xffFFE401,		//yellow
		0xff02D8FF,		//skyblue
		0xff6B66FF,		//Ultramarine
		0xff309D22,		//grass   
		0xffF361AA,		//pink
		0xff140F13,		//black
		0xff484A47,		//dark black
		0xff999999,		//Dark Grey
		0xffCBCDCC,		//light grey
		0xffF7FBFA,		//White Grey
		1,
		2
		
	};
	/**
	 * pattern01Layout to pattern04Layout are the four preview tiles. Every color change repaints
	 * all four with the same background, and clicking a tile selects that pattern, stored as 0 to
	 * 3.
	 */
	private RelativeLayout pattern02Layout;
	private RelativeLayout pattern03Layout;
	private RelativeLayout pattern04Layout;
	/**
	 * Frames around the custom text and background swatches. Their drawable switches between
	 * round_user_used and round_user_none to show whether ViewerPrefs' use-text-color or
	 * use-background-color flag is 1.
	 */
	private RelativeLayout userColor3Layout;
	private RelativeLayout userColor4Layout;
	private RelativeLayout pattern01Layout;
	/**
	 * Check marks on the four pattern tiles. Each handler that touches them shows one and hides
	 * the other three.
	 */
	private ImageView pattern01Selected;
	private ImageView pattern02Selected;
	private ImageView pattern03Selected;
	private ImageView pattern04Selected;
	/**
	 * Selection markers for themes 7 and 8. Those two themes are RelativeLayouts outside
	 * themeButtons, so their selection is shown through visibility rather than setSelected.
	 */
	private ImageView selectedTheme7;
	private ImageView selectedTheme8;
	/**
	 * Swatches filled with the stored custom text and background colors once one has been picked.
	 */
	private ImageView userTextColor3Image;
	private ImageView userTextColor4Image;
	/**
	 * The host Activity as cast in onAttach. Here it is only used to send the close request.
	 */
	private MapHandler viewerHost;
	private ImageButton pageTypeLeftButton;
	private ImageButton pageTypeRightButton;
	private ImageButton textStyle1Button;
	private ImageButton textStyle2Button;
	private ImageButton textStyle3Button;
	private ImageButton leftTextSizeButton;
	private TextView textSizeValue;
	private TextView pattern01Text;
	private TextView pattern02Text;
	private TextView pattern03Text;
	private TextView pattern04Text;
	private ImageButton rightTextSizeButton;
	private ImageButton leftIntervalButton;
	private TextView intervalValue;
	private ImageButton rightIntervalButton;
	private ImageButton leftVolumeButton;
	private ImageButton rightVolumeButton;
	private ImageButton leftMarginButton;
	private ImageButton controlTypeAButton;
	private ImageButton controlTypeBButton;
	private TextView marginValue;
	private TextView userColor3Text;
	private TextView userColor4Text;
	private ImageButton rightMarginButton;
	private ImageButton leftViewTypeButton;
	private ImageButton rightViewTypeButton;
	/**
	 * Filled in onCreateView from ids named viewer_setting_theme_imageButton1 to 6. Index i is the
	 * theme number that ViewerPrefs.setThemeColor stores for that button (0 to 5).
	 */
	private ImageButton[] themeButtons = new ImageButton[6];
	private int[] themeIds = new int[6];
	/**
	 * Sizes match the literal 15 and 17 used in the loops below, and the 17 background buttons
	 * match the 17 entries of colorPalette. Background index 16 reads colorPalette[16].
	 */
	private ImageButton[] textColorButtons = new ImageButton[15];
	private ImageButton[] backgroundColorButtons = new ImageButton[17];
	/**
	 * Resolved resource ids, in the same order as the button arrays. onClick compares the clicked
	 * view's id against them to find the palette index.
	 */
	private int[] backgroundColorIds = new int[17];
	private int[] textColorIds = new int[15];
	/**
	 * Written by the palette scan at the end of onClick: true when the clicked id is a text color
	 * button and false for a background button. It chooses which apply branch runs.
	 */
	private boolean textColorMode = false;
	/**
	 * After the palette scan, true means the click matched no palette button, and the color apply
	 * block is skipped.
	 */
	private boolean noColorSelected = false;
	/**
	 * The Activity saved in onAttach. It is used to build the ColorPic Intent and to load the bold
	 * font asset.
	 */
	private Context parentContext = null;
	
	/**
	 * Shows msg in the custom_toast layout with the regular font, centered on screen. The font is
	 * loaded from assets on every call. In this class it only reports a refused pattern choice.
	 */
	private void showCustomToast(String msg)
	{
		Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), "font/nanumgothic.ttf");
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, null);
		
		TextView textView = (TextView) layout.findViewById(R.id.txt_toast);
		textView.setText(msg);
		textView.setTypeface(textFont);
		
		// makeText builds a default toast, then setView replaces its view with the inflated
		// layout. The text shown is therefore the one set on txt_toast.
		Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * One listener for every control, working in two stages. First an if/else chain keyed on the
	 * clicked view's id handles the fixed controls. Then a palette scan always runs, checks
	 * whether the id belongs to a text or background palette button, and applies that color. Fixed
	 * controls have ids outside the palette id arrays, so for them the scan ends with
	 * noColorSelected true and nothing more happens.
	 */
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//닫기버튼 
			if (v.getId() == R.id.exitIcon)
			{
				// The panel does not close itself. It sends a one-entry map with action close to
				// the host's writeValues.
				Map<String, Object> hash = new HashMap<String, Object>();
				hash.put("action", "close");
				viewerHost.writeValues(hash);
			}
			//좌 페이지 방향
			else if (v.getId() == R.id.viewer_setting_left_pageType_imageButton)
			{
				// Page direction is stored as 1 for left and 2 for right. Both buttons are toggled
				// so only one looks selected. onCreateView treats any stored value other than 1 as
				// right.
				pageTypeLeftButton.setSelected(true);
				pageTypeRightButton.setSelected(false);
				ViewerPrefs.setPage(getActivity(), 1);
			}
			//우 페이지 방향
			else if (v.getId() == R.id.viewer_setting_right_pageType_imageButton)
			{
				pageTypeLeftButton.setSelected(false);
				pageTypeRightButton.setSelected(true);
				ViewerPrefs.setPage(getActivity(), 2);
			}
			//글씨 폰트 
			else if (v.getId() == R.id.viewer_setting_textStyle_imageButton1)
			{
				// Fonts are stored as 1, 2 or 3. onCreateView selects the third button for any
				// value other than 1 or 2.
				ViewerPrefs.setFont(getActivity(), 1);
				textStyle1Button.setSelected(true);
				textStyle2Button.setSelected(false);
				textStyle3Button.setSelected(false);
			}
			else if (v.getId() == R.id.viewer_setting_textStyle_imageButton2)
			{
				ViewerPrefs.setFont(getActivity(), 2);
				textStyle1Button.setSelected(false);
				textStyle2Button.setSelected(true);
				textStyle3Button.setSelected(false);
			}
			else if (v.getId() == R.id.viewer_setting_textStyle_imageButton3)
			{
				ViewerPrefs.setFont(getActivity(), 3);
				textStyle1Button.setSelected(false);
				textStyle2Button.setSelected(false);
				textStyle3Button.setSelected(true);
			}
			//글씨크기 
			else if (v.getId() == R.id.viewer_setting_left_textSize_imageButton)
			{
				// Text size moves in steps of 1 within 13 to 35. Example: stored 13, minus gives
				// 12, which is below 13, so a toast shows and 13 is written back. The value is
				// written even when clamped.
				int textSize = ViewerPrefs.getTextSize(getActivity()) - 1;
				if (textSize < 13)
				{
					Toast.makeText(getActivity(), "최소의 글씨크기입니다.", Toast.LENGTH_SHORT).show();
					textSize = 13;
				}
				textSizeValue.setText(String.valueOf(textSize));
				ViewerPrefs.setTextSize(getActivity(), textSize);
			}
			else if (v.getId() == R.id.viewer_setting_right_textSize_imageButton)
			{
				// Example: stored 35, plus gives 36, which is clamped to 35 with a toast. 35 is
				// displayed and written.
				int textSize = ViewerPrefs.getTextSize(getActivity()) + 1;
				if (textSize > 35)
				{
					textSize = 35;
					Toast.makeText(getActivity(), "최대의 글씨크기입니다.", Toast.LENGTH_SHORT).show();
				}
				textSizeValue.setText(String.valueOf(textSize));
				ViewerPrefs.setTextSize(getActivity(), textSize);
			}
			//줄간격 
			else if (v.getId() == R.id.viewer_setting_left_interval_imageButton)
			{
				// Line gap moves in steps of 0.2 within 1.0 to 2.2. Example: stored 1.2 becomes
				// about 1.0 and shows 100%. Stored 1.0 becomes 0.8, which is clamped to 1.0 with a
				// toast.
				float interval = ViewerPrefs.getLineGap(getActivity());
				interval -= 0.2f;
				if (interval < 1.0f)
				{
					interval = 1.0f;
					Toast.makeText(getActivity(), "최소의 줄간격입니다.", Toast.LENGTH_SHORT).show();
				}
				
				// Multiplies by 100 and formats with no decimals, so the small float drift from
				// repeated 0.2 steps is rounded away. Example: 1.6 shows as 160%.
				intervalValue.setText(String.format("%.0f", interval * 100) + "%");
				ViewerPrefs.setLineGap(getActivity(), interval);
			}
			else if (v.getId() == R.id.viewer_setting_right_interval_imageButton)
			{
				// Example: stored 2.2 becomes 2.4, which is clamped to 2.2 with a toast and shown
				// as 220%.
				float interval = ViewerPrefs.getLineGap(getActivity());
				interval += 0.2f;
				if (interval > 2.2f)
				{
					interval = 2.2f;
					Toast.makeText(getActivity(), "최대의 줄간격입니다.", Toast.LENGTH_SHORT).show();
				}
				intervalValue.setText(String.format("%.0f", interval * 100) + "%");
				ViewerPrefs.setLineGap(getActivity(), interval);
			}
			//여백크기 
			else if (v.getId() == R.id.viewer_setting_left_marginSize_imageButton)
			{
				// Margin moves in steps of 10 with a minimum of 10. Example: stored 10 becomes 0,
				// which is clamped to 10 with a toast. Stored 30 becomes 20.
				int marginSize = ViewerPrefs.getMarginSize(getActivity()) - 10;
				if (marginSize < 10)
				{
					Toast.makeText(getActivity(), "최소의 여백크기입니다.", Toast.LENGTH_SHORT).show();
					marginSize = 10;
				}
				marginValue.setText(String.valueOf(marginSize));
				ViewerPrefs.setMarginSize(getActivity(), marginSize);
			}
			else if (v.getId() == R.id.viewer_setting_right_marginSize_imageButton)
			{
				// The maximum is 200 on xlarge screens and 100 otherwise. The value displayed and
				// written is maxMargin, which is replaced by the new size when that size is in
				// range. Example on a normal screen: 90 becomes 100, which is not over 100, so 100
				// is written. 100 becomes 110, so a toast shows and 100 is written. A stored value
				// above the maximum is also pulled down to the maximum by one press.
				int maxMargin = isLargeScreen(v.getContext()) ? 200 : 100;
				int marginSize = ViewerPrefs.getMarginSize(getActivity()) + 10;
				if (marginSize > maxMargin)
				{
					Toast.makeText(getActivity(), "최대의 여백크기입니다.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					maxMargin = marginSize;
				}
				marginValue.setText(String.valueOf(maxMargin));
				ViewerPrefs.setMarginSize(getActivity(), maxMargin);
			}
			//페이지 보기타입 
			else if (v.getId() == R.id.viewer_setting_left_viewType_imageButton)
			{
				// Page view type is stored as 1 or 2. onCreateView reads it through getPageView
				// with the xlarge flag and selects the right button for any value other than 1.
				// The row holding these buttons is only made visible on xlarge screens.
				ViewerPrefs.setPageView(getActivity(), 1);
				leftViewTypeButton.setSelected(true);
				rightViewTypeButton.setSelected(false);
			}
			else if (v.getId() == R.id.viewer_setting_right_viewType_imageButton)
			{
				ViewerPrefs.setPageView(getActivity(), 2);
				leftViewTypeButton.setSelected(false);
				rightViewTypeButton.setSelected(true);
			}
			//페이지 넘기기 컨트롤 설정 
			else if (v.getId() == R.id.viewer_setting_left_controlTypeA_imageButton)
			{
				// Page-turn control is stored as 0 for type A and 1 for type B. onCreateView
				// selects B for any value other than 0.
				ViewerPrefs.setPageViewControl(getActivity(), 0);
				controlTypeAButton.setSelected(true);
				controlTypeBButton.setSelected(false);
			}
			else if (v.getId() == R.id.viewer_setting_right_controlTypeB_imageButton)
			{
				ViewerPrefs.setPageViewControl(getActivity(), 1);
				controlTypeAButton.setSelected(false);
				controlTypeBButton.setSelected(true);
			}
			//테마컬러 
			else if (v.getId() == R.id.viewer_setting_theme_imageButton1) //white
			{
				// Themes 1 to 6 share one shape. Each one selects its theme button and marks the
				// one text button and one background button that make up its color pair. It then
				// repaints the previews, hides the theme 7 and 8 markers, and writes the theme
				// number, text color and background color. Here the pair is background index 0
				// with text index 10, stored as theme 0. The pattern selection is left unchanged.
				themeButtons[0].setSelected(true);
				themeButtons[1].setSelected(false);
				themeButtons[2].setSelected(false);
				themeButtons[3].setSelected(false);
				themeButtons[4].setSelected(false);
				themeButtons[5].setSelected(false);
				// The loop covers only the 15 indices both arrays share. Background buttons 15 and
				// 16 are cleared separately right after it.
				for (int i = 0; i < 15; i++)
				{
					if (i == 0)
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(true);
					}
					else if (i == 10)
					{
						textColorButtons[i].setSelected(true);
						backgroundColorButtons[i].setSelected(false);
					}
					else
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(false);
					}
				}
				backgroundColorButtons[15].setSelected(false);
				backgroundColorButtons[16].setSelected(false);
				
				pattern01Layout.setBackgroundColor(colorPalette[0]);
				pattern02Layout.setBackgroundColor(colorPalette[0]);
				pattern03Layout.setBackgroundColor(colorPalette[0]);
				pattern04Layout.setBackgroundColor(colorPalette[0]);
				
				pattern01Text.setTextColor(colorPalette[10]);
				pattern02Text.setTextColor(colorPalette[10]);
				pattern03Text.setTextColor(colorPalette[10]);
				pattern04Text.setTextColor(colorPalette[10]);
				
				selectedTheme7.setVisibility(View.GONE);
				selectedTheme8.setVisibility(View.GONE);
				ViewerPrefs.setThemeColor(getActivity(), 0);
				ViewerPrefs.setTextColor(getActivity(), colorPalette[10]);
				ViewerPrefs.setBackgroundColor(getActivity(), colorPalette[0]);
				
				// Picking a theme turns custom colors off. Both use flags become 0 and both swatch
				// frames show round_user_none, so onCreateView and the pattern guard read the
				// preset colors.
				ViewerPrefs.setUseTextColor(getActivity(), 0);
				userColor3Layout.setBackgroundResource(R.drawable.round_user_none);
				ViewerPrefs.setUseBackgroundColor(getActivity(), 0);
				userColor4Layout.setBackgroundResource(R.drawable.round_user_none);
				// The palette scan after this chain reassigns this flag on every click.
				noColorSelected = true;
			}
			else if (v.getId() == R.id.viewer_setting_theme_imageButton2)
			{
				// Theme 2 uses background index 3 with text index 10 and is stored as theme 1.
				themeButtons[0].setSelected(false);
				themeButtons[1].setSelected(true);
				themeButtons[2].setSelected(false);
				themeButtons[3].setSelected(false);
				themeButtons[4].setSelected(false);
				themeButtons[5].setSelected(false);
				

				for (int i = 0; i < 15; i++)
				{
					if (i == 3)
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(true);
					}
					else if (i == 10)
					{
						textColorButtons[i].setSelected(true);
						backgroundColorButtons[i].setSelected(false);
					}
					else
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(false);
					}
				}
				backgroundColorButtons[15].setSelected(false);
				backgroundColorButtons[16].setSelected(false);
				
				
				
				pattern01Layout.setBackgroundColor(colorPalette[3]);
				pattern02Layout.setBackgroundColor(colorPalette[3]);
				pattern03Layout.setBackgroundColor(colorPalette[3]);
				pattern04Layout.setBackgroundColor(colorPalette[3]);
				
				pattern01Text.setTextColor(colorPalette[10]);
				pattern02Text.setTextColor(colorPalette[10]);
				pattern03Text.setTextColor(colorPalette[10]);
				pattern04Text.setTextColor(colorPalette[10]);
				
				selectedTheme7.setVisibility(View.GONE);
				selectedTheme8.setVisibility(View.GONE);
				ViewerPrefs.setThemeColor(getActivity(), 1);
				ViewerPrefs.setTextColor(getActivity(), colorPalette[10]);
				ViewerPrefs.setBackgroundColor(getActivity(), colorPalette[3]);
				
				ViewerPrefs.setUseTextColor(getActivity(), 0);
				userColor3Layout.setBackgroundResource(R.drawable.round_user_none);
				ViewerPrefs.setUseBackgroundColor(getActivity(), 0);
				userColor4Layout.setBackgroundResource(R.drawable.round_user_none);
				noColorSelected = true;
			}
			else if (v.getId() == R.id.viewer_setting_theme_imageButton3)
			{
				// Theme 3 uses background index 14 with text index 10 and is stored as theme 2.
				themeButtons[0].setSelected(false);
				themeButtons[1].setSelected(false);
				themeButtons[2].setSelected(true);
				themeButtons[3].setSelected(false);
				themeButtons[4].setSelected(false);
				themeButtons[5].setSelected(false);

				for (int i = 0; i < 15; i++)
				{
					if (i == 10)
					{
						textColorButtons[i].setSelected(true);
						backgroundColorButtons[i].setSelected(false);
					}
					else if (i == 14)
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(true);
					}
					else
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(false);
					}
				}
				backgroundColorButtons[15].setSelected(false);
				backgroundColorButtons[16].setSelected(false);
				
				
				pattern01Layout.setBackgroundColor(colorPalette[14]);
				pattern02Layout.setBackgroundColor(colorPalette[14]);
				pattern03Layout.setBackgroundColor(colorPalette[14]);
				pattern04Layout.setBackgroundColor(colorPalette[14]);
				
				pattern01Text.setTextColor(colorPalette[10]);
				pattern02Text.setTextColor(colorPalette[10]);
				pattern03Text.setTextColor(colorPalette[10]);
				pattern04Text.setTextColor(colorPalette[10]);
				
				selectedTheme7.setVisibility(View.GONE);
				selectedTheme8.setVisibility(View.GONE);
				ViewerPrefs.setThemeColor(getActivity(), 2);
				ViewerPrefs.setTextColor(getActivity(), colorPalette[10]);
				ViewerPrefs.setBackgroundColor(getActivity(), colorPalette[14]);
				
				ViewerPrefs.setUseTextColor(getActivity(), 0);
				userColor3Layout.setBackgroundResource(R.drawable.round_user_none);
				ViewerPrefs.setUseBackgroundColor(getActivity(), 0);
				userColor4Layout.setBackgroundResource(R.drawable.round_user_none);
				noColorSelected = true;
			}
			else if (v.getId() == R.id.viewer_setting_theme_imageButton4) //green
			{
				// Theme 4 uses background index 4 with text index 14 and is stored as theme 3.
				themeButtons[0].setSelected(false);
				themeButtons[1].setSelected(false);
				themeButtons[2].setSelected(false);
				themeButtons[3].setSelected(true);
				themeButtons[4].setSelected(false);
				themeButtons[5].setSelected(false);

				for (int i = 0; i < 15; i++)
				{
					if (i == 4)
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(true);
					}
					else if (i == 14)
					{
						textColorButtons[i].setSelected(true);
						backgroundColorButtons[i].setSelected(false);
					}
					else
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(false);
					}
				}
				backgroundColorButtons[15].setSelected(false);
				backgroundColorButtons[16].setSelected(false);
				
				pattern01Layout.setBackgroundColor(colorPalette[4]);
				pattern02Layout.setBackgroundColor(colorPalette[4]);
				pattern03Layout.setBackgroundColor(colorPalette[4]);
				pattern04Layout.setBackgroundColor(colorPalette[4]);
				
				pattern01Text.setTextColor(colorPalette[14]);
				pattern02Text.setTextColor(colorPalette[14]);
				pattern03Text.setTextColor(colorPalette[14]);
				pattern04Text.setTextColor(colorPalette[14]);
				
				selectedTheme7.setVisibility(View.GONE);
				selectedTheme8.setVisibility(View.GONE);
				
				ViewerPrefs.setThemeColor(getActivity(), 3);
				ViewerPrefs.setTextColor(getActivity(), colorPalette[14]);
				ViewerPrefs.setBackgroundColor(getActivity(), colorPalette[4]);
				
				ViewerPrefs.setUseTextColor(getActivity(), 0);
				userColor3Layout.setBackgroundResource(R.drawable.round_user_none);
				ViewerPrefs.setUseBackgroundColor(getActivity(), 0);
				userColor4Layout.setBackgroundResource(R.drawable.round_user_none);
				noColorSelected = true;
			}
			else if (v.getId() == R.id.viewer_setting_theme_imageButton5) //black
			{
				// Theme 5 uses background index 10 with text index 14 and is stored as theme 4.
				themeButtons[0].setSelected(false);
				themeButtons[1].setSelected(false);
				themeButtons[2].setSelected(false);
				themeButtons[3].setSelected(false);
				themeButtons[4].setSelected(true);
				themeButtons[5].setSelected(false);
				
				for (int i = 0; i < 15; i++)
				{
					if (i == 10)
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(true);
					}
					else if (i == 14)
					{
						textColorButtons[i].setSelected(true);
						backgroundColorButtons[i].setSelected(false);
					}
					else
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(false);
					}
				}
				backgroundColorButtons[15].setSelected(false);
				backgroundColorButtons[16].setSelected(false);
				
				
				
				
				pattern01Layout.setBackgroundColor(colorPalette[10]);
				pattern02Layout.setBackgroundColor(colorPalette[10]);
				pattern03Layout.setBackgroundColor(colorPalette[10]);
				pattern04Layout.setBackgroundColor(colorPalette[10]);

				pattern01Text.setTextColor(colorPalette[14]);
				pattern02Text.setTextColor(colorPalette[14]);
				pattern03Text.setTextColor(colorPalette[14]);
				pattern04Text.setTextColor(colorPalette[14]);
				
				selectedTheme7.setVisibility(View.GONE);
				selectedTheme8.setVisibility(View.GONE);
				
				ViewerPrefs.setThemeColor(getActivity(), 4);
				ViewerPrefs.setTextColor(getActivity(), colorPalette[14]);
				ViewerPrefs.setBackgroundColor(getActivity(), colorPalette[10]);
				
				ViewerPrefs.setUseTextColor(getActivity(), 0);
				userColor3Layout.setBackgroundResource(R.drawable.round_user_none);
				ViewerPrefs.setUseBackgroundColor(getActivity(), 0);
				userColor4Layout.setBackgroundResource(R.drawable.round_user_none);
				noColorSelected = true;
			}
			else if (v.getId() == R.id.viewer_setting_theme_imageButton6) //dark grey
			{
				// Theme 6 uses background index 12 with text index 10 and is stored as theme 5.
				themeButtons[0].setSelected(false);
				themeButtons[1].setSelected(false);
				themeButtons[2].setSelected(false);
				themeButtons[3].setSelected(false);
				themeButtons[4].setSelected(false);
				themeButtons[5].setSelected(true);
				
				for (int i = 0; i < 15; i++)
				{
					if (i == 10)
					{
						textColorButtons[i].setSelected(true);
						backgroundColorButtons[i].setSelected(false);
					}
					else if (i == 12)
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(true);
					}
					else
					{
						textColorButtons[i].setSelected(false);
						backgroundColorButtons[i].setSelected(false);
					}
				}
				backgroundColorButtons[15].setSelected(false);
				backgroundColorButtons[16].setSelected(false);
				
				
				
				
				pattern01Layout.setBackgroundColor(colorPalette[12]);
				pattern02Layout.setBackgroundColor(colorPalette[12]);
				pattern03Layout.setBackgroundColor(colorPalette[12]);
				pattern04Layout.setBackgroundColor(colorPalette[12]);

				pattern01Text.setTextColor(colorPalette[10]);
				pattern02Text.setTextColor(colorPalette[10]);
				pattern03Text.setTextColor(colorPalette[10]);
				pattern04Text.setTextColor(colorPalette[10]);
				
				selectedTheme7.setVisibility(View.GONE);
				selectedTheme8.setVisibility(View.GONE);
				
				ViewerPrefs.setThemeColor(getActivity(), 5);
				ViewerPrefs.setTextColor(getActivity(), colorPalette[10]);
				ViewerPrefs.setBackgroundColor(getActivity(), colorPalette[12]);
				
				ViewerPrefs.setUseTextColor(getActivity(), 0);
				userColor3Layout.setBackgroundResource(R.drawable.round_user_none);
				ViewerPrefs.setUseBackgroundColor(getActivity(), 0);
				userColor4Layout.setBackgroundResource(R.drawable.round_user_none);
				noColorSelected = true;
			}
			else if (v.getId() == R.id.viewer_setting_theme_imageButton7)
			{
				// Theme 7 is stored as theme 6. It clears every theme and palette button, then
				// marks text index 10 and background index 15. It stores the marker
				// colorPalette[15] as the background, makes the previews transparent, and shows
				// the selectedTheme7 marker.
				themeButtons[0].setSelected(false);
				themeButtons[1].setSelected(false);
				themeButtons[2].setSelected(false);
				themeButtons[3].setSelected(false);
				themeButtons[4].setSelected(false);
				themeButtons[5].setSelected(false);
				// Runs to 17 to clear all background buttons. The i < 15 guard keeps the index
				// inside the shorter text button array.
				for (int i = 0; i < 17; i++)
				{
					if (i < 15) textColorButtons[i].setSelected(false);
					backgroundColorButtons[i].setSelected(false);
				}
				textColorButtons[10].setSelected(true);
				backgroundColorButtons[15].setSelected(true);
				
				// #00FFFFFF has alpha 0, so the preview tiles are fully transparent and whatever
				// lies behind them shows through.
				pattern01Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				pattern02Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				pattern03Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				pattern04Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				
				pattern01Text.setTextColor(colorPalette[10]);
				pattern02Text.setTextColor(colorPalette[10]);
				pattern03Text.setTextColor(colorPalette[10]);
				pattern04Text.setTextColor(colorPalette[10]);
				
				selectedTheme7.setVisibility(View.VISIBLE);
				selectedTheme8.setVisibility(View.GONE);
				
				pattern01Selected.setVisibility(View.VISIBLE);
				pattern02Selected.setVisibility(View.GONE);
				pattern03Selected.setVisibility(View.GONE);
				pattern04Selected.setVisibility(View.GONE);
				
				ViewerPrefs.setThemeColor(getActivity(), 6);
				ViewerPrefs.setTextColor(getActivity(), colorPalette[10]);
				ViewerPrefs.setBackgroundColor(getActivity(), colorPalette[15]);
				// The pattern is forced to 0 and the first tile's check mark is shown. This
				// matches the guard below, which refuses tiles 2 to 4 while the stored background
				// is marker 1 or 2.
				ViewerPrefs.setPattern(getActivity(), 0);
				
				ViewerPrefs.setUseTextColor(getActivity(), 0);
				userColor3Layout.setBackgroundResource(R.drawable.round_user_none);
				ViewerPrefs.setUseBackgroundColor(getActivity(), 0);
				userColor4Layout.setBackgroundResource(R.drawable.round_user_none);
				noColorSelected = true;
			}
			else if (v.getId() == R.id.viewer_setting_theme_imageButton8)
			{
				// Theme 8 is the same as theme 7 except that it uses background index 16, stores
				// colorPalette[16] and theme number 7, and shows the selectedTheme8 marker.
				themeButtons[0].setSelected(false);
				themeButtons[1].setSelected(false);
				themeButtons[2].setSelected(false);
				themeButtons[3].setSelected(false);
				themeButtons[4].setSelected(false);
				themeButtons[5].setSelected(false);
				for (int i = 0; i < 17; i++)
				{
					if (i < 15) textColorButtons[i].setSelected(false);
					backgroundColorButtons[i].setSelected(false);
				}
				textColorButtons[10].setSelected(true);
				backgroundColorButtons[16].setSelected(true);
				
				pattern01Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				pattern02Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				pattern03Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				pattern04Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				
				pattern01Text.setTextColor(colorPalette[10]);
				pattern02Text.setTextColor(colorPalette[10]);
				pattern03Text.setTextColor(colorPalette[10]);
				pattern04Text.setTextColor(colorPalette[10]);
				
				pattern01Selected.setVisibility(View.VISIBLE);
				pattern02Selected.setVisibility(View.GONE);
				pattern03Selected.setVisibility(View.GONE);
				pattern04Selected.setVisibility(View.GONE);
				
				selectedTheme7.setVisibility(View.GONE);
				selectedTheme8.setVisibility(View.VISIBLE);
				ViewerPrefs.setThemeColor(getActivity(), 7);
				ViewerPrefs.setTextColor(getActivity(), colorPalette[10]);
				ViewerPrefs.setBackgroundColor(getActivity(), colorPalette[16]);
				ViewerPrefs.setPattern(getActivity(), 0);
				
				ViewerPrefs.setUseTextColor(getActivity(), 0);
				userColor3Layout.setBackgroundResource(R.drawable.round_user_none);
				ViewerPrefs.setUseBackgroundColor(getActivity(), 0);
				userColor4Layout.setBackgroundResource(R.drawable.round_user_none);
				noColorSelected = true;
			}
				
			//볼륨키 
			else if (v.getId() == R.id.viewer_setting_left_volume_imageButton)
			{
				// Volume key mode is stored as 1 for left and 2 for right. onCreateView selects
				// the right button for any value other than 1.
				leftVolumeButton.setSelected(true);
				rightVolumeButton.setSelected(false);
				ViewerPrefs.setVolume(getActivity(), 1);
			}
			else if (v.getId() == R.id.viewer_setting_right_volume_imageButton)
			{
				leftVolumeButton.setSelected(false);
				rightVolumeButton.setSelected(true);
				ViewerPrefs.setVolume(getActivity(), 2);
			}
			else if (v.getId() == R.id.rl_pattern01) // 1번째 패턴
			{
				// The first pattern is always allowed and is stored as 0.
				pattern01Selected.setVisibility(View.VISIBLE);
				pattern02Selected.setVisibility(View.GONE);
				pattern03Selected.setVisibility(View.GONE);
				pattern04Selected.setVisibility(View.GONE);
				ViewerPrefs.setPattern(getActivity(), 0);
			}
			else if (v.getId() == R.id.rl_pattern02) //2번째 패턴
			{
				// Refuses the pattern when no custom background is in use and the stored
				// background is marker 1 or 2, which are set by themes 7 and 8 or by background
				// buttons 16 and 17. A refused click changes nothing but shows the toast. When a
				// custom background is in use, the pattern is accepted whatever the stored
				// background is. Tiles 2, 3 and 4 store 1, 2 and 3.
				if (!(ViewerPrefs.getUseBackgroundColor(getActivity()) == 1) && (ViewerPrefs.getBackgroundColorWithDefault(getActivity()) == 1 || ViewerPrefs.getBackgroundColorWithDefault(getActivity()) == 2)) {
					showCustomToast("패턴이 사용된 배경색이 선택되어 패턴을 사용 할 수 없습니다.\n배경색을 변경하신 후 패턴을 사용해 주세요");
				} else {
					pattern01Selected.setVisibility(View.GONE);
					pattern02Selected.setVisibility(View.VISIBLE);
					pattern03Selected.setVisibility(View.GONE);
					pattern04Selected.setVisibility(View.GONE);
					ViewerPrefs.setPattern(getActivity(), 1);
				}
			}
			else if (v.getId() == R.id.rl_pattern03) //3번째 패턴
			{
				if (!(ViewerPrefs.getUseBackgroundColor(getActivity()) == 1) && (ViewerPrefs.getBackgroundColorWithDefault(getActivity()) == 1 || ViewerPrefs.getBackgroundColorWithDefault(getActivity()) == 2)) {
					showCustomToast("패턴이 사용된 배경색이 선택되어 패턴을 사용 할 수 없습니다.\n배경색을 변경하신 후 패턴을 사용해 주세요");
				} else {
					pattern01Selected.setVisibility(View.GONE);
					pattern02Selected.setVisibility(View.GONE);
					pattern03Selected.setVisibility(View.VISIBLE);
					pattern04Selected.setVisibility(View.GONE);
					ViewerPrefs.setPattern(getActivity(), 2);
				}
			}
			else if (v.getId() == R.id.rl_pattern04) //4번째 패턴
			{
				if (!(ViewerPrefs.getUseBackgroundColor(getActivity()) == 1) && (ViewerPrefs.getBackgroundColorWithDefault(getActivity()) == 1 || ViewerPrefs.getBackgroundColorWithDefault(getActivity()) == 2)) {
					showCustomToast("패턴이 사용된 배경색이 선택되어 패턴을 사용 할 수 없습니다.\n배경색을 변경하신 후 패턴을 사용해 주세요");
				} else {
					pattern01Selected.setVisibility(View.GONE);
					pattern02Selected.setVisibility(View.GONE);
					pattern03Selected.setVisibility(View.GONE);
					pattern04Selected.setVisibility(View.VISIBLE);
					ViewerPrefs.setPattern(getActivity(), 3);
				}
			}
			else if (v.getId() == R.id.ly_user_pic_text || v.getId() == R.id.ly_user_pic_text2) //사용자 원하는 컬러 선택 글자색, 배경색
			{
				// Opens ColorPic with a type extra of 0 for text or 1 for background, using
				// request code 1. The result comes back through onActivityResult, which branches
				// on the same type extra.
				Intent colorIntent = new Intent(parentContext, ColorPic.class);
				if (v.getId() == R.id.ly_user_pic_text) //글자색
				{
					colorIntent.putExtra("type", 0);
				}
				else //배경색
				{
					colorIntent.putExtra("type", 1);
				}
				startActivityForResult(colorIntent, 1);
			}
			else if (v.getId() == R.id.rl_tv_user_color3) //글짜색 임의의 색 선택시 이벤트
			{
				// #00FFFFFF is the value onCreateView treats as no custom color picked, and in
				// that case it shows the hint label instead of a swatch. Only a picked color can
				// be applied here. Applying it clears the preset text buttons, marks the frame
				// used, sets the flag to 1 and recolors the preview text. The stored color itself
				// is not changed.
				if (ViewerPrefs.getUserTextColor(getActivity()) != Color.parseColor("#00FFFFFF"))
				{
					
					for (int i = 0; i < textColorIds.length; i++) {
						textColorButtons[i].setSelected(false);
					}
					userColor3Layout.setBackgroundResource(R.drawable.round_user_used);
					ViewerPrefs.setUseTextColor(getActivity(),1);
					pattern01Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
					pattern02Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
					pattern03Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
					pattern04Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
				}
			}
			else if (v.getId() == R.id.rl_tv_user_color4) //배경색 임의의 색 선택시 이벤트
			{
				// Same as the text swatch, for the background: it needs a picked color, clears all
				// 17 preset buttons, repaints the tiles, marks the frame used and sets the flag.
				// The pattern selection is not touched.
				if (ViewerPrefs.getUserBackgroundColor(getActivity()) != Color.parseColor("#00FFFFFF"))
				{
					
					for (int i = 0; i < backgroundColorIds.length; i++) {
						backgroundColorButtons[i].setSelected(false);
					}
					pattern01Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
					pattern02Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
					pattern03Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
					pattern04Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
					userColor4Layout.setBackgroundResource(R.drawable.round_user_used);
					ViewerPrefs.setUseBackgroundColor(getActivity(),1);
				}
			}
				
			// The palette scan runs after every click, whichever branch ran above. For i below 15
			// it tests the text id and then the background id. For 15 and 16 only background ids
			// exist. A match breaks out with noColorSelected false. Each pass without a match sets
			// it true, so a full scan with no match leaves it true. Example: background button 17
			// matches at i = 16, so textColorMode becomes false and the background branch runs.
			for (int i = 0; i < 17; i++)
			{
				if (i < 15)
				{
					if (v.getId() == textColorIds[i])
					{
						textColorMode = true;
						noColorSelected = false;
						break;
					}
					else if (v.getId() == backgroundColorIds[i])
					{
						textColorMode = false;
						noColorSelected = false;
						break;
					}
					
				}
				else
				{
					if (v.getId() == backgroundColorIds[i])
					{
						textColorMode = false;
						noColorSelected = false;
						break;
					}
				}
				
				noColorSelected = true;
			}
			if (!noColorSelected)
			{
				if (textColorMode)
				{
					// Stores colorPalette[i] for the matched index, selects only that button and
					// recolors the preview text. It then clears the custom text flag so the preset
					// color is the one in use.
					for (int i = 0; i < textColorIds.length; i++)
					{
						if (v.getId() == textColorIds[i])
						{
							ViewerPrefs.setTextColor(getActivity(), colorPalette[i]);
							textColorButtons[i].setSelected(true);
							textColorMode = true;
							pattern01Text.setTextColor(colorPalette[i]);
							pattern02Text.setTextColor(colorPalette[i]);
							pattern03Text.setTextColor(colorPalette[i]);
							pattern04Text.setTextColor(colorPalette[i]);
						}
						else
						{
							textColorButtons[i].setSelected(false);
						}
					}
					ViewerPrefs.setUseTextColor(getActivity(),0);
					userColor3Layout.setBackgroundResource(R.drawable.round_user_none);
				}
				else
				{
					// Stores colorPalette[i] for the matched background index and selects only
					// that button. For the marker indices 15 and 16 the pattern is reset to 0 and
					// the tiles turn transparent; any other index paints its palette color. The
					// theme buttons keep whatever selection they had.
					for (int i = 0; i < backgroundColorIds.length; i++)
					{
						if (v.getId() == backgroundColorIds[i])
						{
							if (i == 15 || i == 16)
							{
								ViewerPrefs.setPattern(getActivity(), 0);
								pattern01Selected.setVisibility(View.VISIBLE);
								pattern02Selected.setVisibility(View.GONE);
								pattern03Selected.setVisibility(View.GONE);
								pattern04Selected.setVisibility(View.GONE);
								
								pattern01Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
								pattern02Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
								pattern03Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
								pattern04Layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
							}
							else {
								pattern01Layout.setBackgroundColor(colorPalette[i]);
								pattern02Layout.setBackgroundColor(colorPalette[i]);
								pattern03Layout.setBackgroundColor(colorPalette[i]);
								pattern04Layout.setBackgroundColor(colorPalette[i]);
							}

							backgroundColorButtons[i].setSelected(true);
							ViewerPrefs.setBackgroundColor(getActivity(), colorPalette[i]);
							textColorMode = false;
						}
						else
						{
							backgroundColorButtons[i].setSelected(false);
						}
					}
					// Clears the custom background flag, so the pattern guard and onCreateView
					// read the preset background again.
					ViewerPrefs.setUseBackgroundColor(getActivity(),0);
					userColor4Layout.setBackgroundResource(R.drawable.round_user_none);
				}
			}		
		}
	};
	// 초대형(xlarge) 화면인지 여부
		static boolean isLargeScreen(Context context)
		{
			Configuration config = context.getResources().getConfiguration();
			return ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Type 0 means the text color. The branch hides the hint label, fills the swatch,
			// marks the frame used, deselects every preset text button and recolors the previews.
			// Any other type is handled as the background.
			if (data.getIntExtra("type", 0) == 0) {
				for (int i = 0; i < textColorIds.length; i++) {
					textColorButtons[i].setSelected(false);
				}
				userColor3Text.setVisibility(View.GONE);
				userTextColor3Image.setBackgroundColor(ViewerPrefs.getUserTextColor(getActivity()));
				userColor3Layout.setBackgroundResource(R.drawable.round_user_used);
				pattern01Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
				pattern02Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
				pattern03Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
				pattern04Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
			}
			else {
				for (int i = 0; i < backgroundColorIds.length; i++) {
					backgroundColorButtons[i].setSelected(false);
				}
				userColor4Text.setVisibility(View.GONE); 
				userTextColor4Image.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
			
				userColor4Layout.setBackgroundResource(R.drawable.round_user_used);
				pattern01Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
				pattern02Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
				pattern03Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
				pattern04Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentContext = activity;
		viewerHost = (MapHandler)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with a null parent. The Fragment framework attaches the returned view itself.
		View view = inflater.inflate(R.layout.viewer_setting_layout_new, null);
		
		Button exitButton = (Button) view.findViewById(R.id.exitIcon);
		pageTypeLeftButton = (ImageButton) view.findViewById(R.id.viewer_setting_left_pageType_imageButton);
		pageTypeRightButton = (ImageButton) view.findViewById(R.id.viewer_setting_right_pageType_imageButton);
		textStyle1Button = (ImageButton) view.findViewById(R.id.viewer_setting_textStyle_imageButton1);
		textStyle2Button = (ImageButton) view.findViewById(R.id.viewer_setting_textStyle_imageButton2);
		textStyle3Button = (ImageButton) view.findViewById(R.id.viewer_setting_textStyle_imageButton3);
		
		leftTextSizeButton = (ImageButton) view.findViewById(R.id.viewer_setting_left_textSize_imageButton);
		textSizeValue = (TextView) view.findViewById(R.id.viewer_setting_center_textSize_textView);
		rightTextSizeButton = (ImageButton) view.findViewById(R.id.viewer_setting_right_textSize_imageButton);
		leftIntervalButton = (ImageButton) view.findViewById(R.id.viewer_setting_left_interval_imageButton);
		intervalValue = (TextView) view.findViewById(R.id.viewer_setting_center_interval_textView);
		rightIntervalButton = (ImageButton) view.findViewById(R.id.viewer_setting_right_interval_imageButton);
		leftVolumeButton = (ImageButton) view.findViewById(R.id.viewer_setting_left_volume_imageButton);
		rightVolumeButton = (ImageButton) view.findViewById(R.id.viewer_setting_right_volume_imageButton);
		leftMarginButton = (ImageButton) view.findViewById(R.id.viewer_setting_left_marginSize_imageButton);
		marginValue = (TextView) view.findViewById(R.id.viewer_setting_center_marginSize_textView);
		rightMarginButton = (ImageButton) view.findViewById(R.id.viewer_setting_right_marginSize_imageButton);
		leftViewTypeButton = (ImageButton) view.findViewById(R.id.viewer_setting_left_viewType_imageButton);
		rightViewTypeButton = (ImageButton) view.findViewById(R.id.viewer_setting_right_viewType_imageButton);
		LinearLayout viewTypeL = (LinearLayout)view.findViewById(R.id.viewer_setting_viewType_layout);
		TextView viewTypeTextView = (TextView)view.findViewById(R.id.viewer_setting_viewType_textView);
		
		controlTypeAButton = (ImageButton) view.findViewById(R.id.viewer_setting_left_controlTypeA_imageButton);
		controlTypeBButton = (ImageButton) view.findViewById(R.id.viewer_setting_right_controlTypeB_imageButton);
	
		pattern01Layout = (RelativeLayout)view.findViewById(R.id.rl_pattern01);
		pattern02Layout = (RelativeLayout)view.findViewById(R.id.rl_pattern02);
		pattern03Layout = (RelativeLayout)view.findViewById(R.id.rl_pattern03);
		pattern04Layout = (RelativeLayout)view.findViewById(R.id.rl_pattern04);
		
		userColor3Layout = (RelativeLayout)view.findViewById(R.id.rl_tv_user_color3);
		userColor4Layout = (RelativeLayout)view.findViewById(R.id.rl_tv_user_color4);
		
		
		pattern01Selected = (ImageView)view.findViewById(R.id.iv_pattern_selected01);
		pattern02Selected = (ImageView)view.findViewById(R.id.iv_pattern_selected02);
		pattern03Selected = (ImageView)view.findViewById(R.id.iv_pattern_selected03);
		pattern04Selected = (ImageView)view.findViewById(R.id.iv_pattern_selected04);
		selectedTheme7 = (ImageView)view.findViewById(R.id.iv_selected_theme7);
		selectedTheme8 = (ImageView)view.findViewById(R.id.iv_selected_theme8);
		userTextColor3Image = (ImageView)view.findViewById(R.id.iv_user_text_color3);
		userTextColor4Image = (ImageView)view.findViewById(R.id.iv_user_text_color4);
		
		// Loaded once per view creation and applied to the section labels, the swatch hints and
		// the four preview texts.
		Typeface boldFont = Typeface.createFromAsset(parentContext.getAssets(), "font/nanumgothicbold.ttf");
		TextView themeLabel = (TextView)view.findViewById(R.id.tv_setting_mun03);
		TextView patternLabel = (TextView)view.findViewById(R.id.tv_setting_mun04);
		
		TextView textColorLabel = (TextView)view.findViewById(R.id.tv_user_color);
		TextView backgroundColorLabel = (TextView)view.findViewById(R.id.tv_user_color2);
		userColor3Text = (TextView)view.findViewById(R.id.tv_user_color3);
		userColor4Text = (TextView)view.findViewById(R.id.tv_user_color4);
		
		pattern01Text = (TextView)view.findViewById(R.id.tv_pattern01);
		pattern02Text = (TextView)view.findViewById(R.id.tv_pattern02);
		pattern03Text = (TextView)view.findViewById(R.id.tv_pattern03);
		pattern04Text = (TextView)view.findViewById(R.id.tv_pattern04);
		
		themeLabel.setTypeface(boldFont);
		patternLabel.setTypeface(boldFont);
		textColorLabel.setTypeface(boldFont);
		backgroundColorLabel.setTypeface(boldFont);
		userColor3Text.setTypeface(boldFont);
		userColor4Text.setTypeface(boldFont);
		pattern01Text.setTypeface(boldFont);
		pattern02Text.setTypeface(boldFont);
		pattern03Text.setTypeface(boldFont);
		pattern04Text.setTypeface(boldFont);
		
		// Shows the hint label while the stored custom text color equals #00FFFFFF, and paints the
		// swatch otherwise. onClick relies on this same value to mean nothing picked.
		if(ViewerPrefs.getUserTextColor(getActivity()) == Color.parseColor("#00FFFFFF"))
		{
			userColor3Text.setVisibility(View.VISIBLE);
		}
		else {
			userTextColor3Image.setBackgroundColor(ViewerPrefs.getUserTextColor(getActivity()));
		}
		
		if(ViewerPrefs.getUserBackgroundColor(getActivity()) == Color.parseColor("#00FFFFFF"))
		{
			userColor4Text.setVisibility(View.VISIBLE); 
		}else{
			
			userTextColor4Image.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
		}
		// Marks the frames used when the flags are 1. The text and background restores further
		// down set the frames again in both cases.
		if(ViewerPrefs.getUseTextColor(getActivity()) ==1){
			userColor3Layout.setBackgroundResource(R.drawable.round_user_used);
		}
		if(ViewerPrefs.getUseBackgroundColor(getActivity()) ==1){
			userColor4Layout.setBackgroundResource(R.drawable.round_user_used);
		}
		
		// The view-type row is shown only on xlarge screens. Elsewhere it keeps the layout's own
		// visibility.
		if(isLargeScreen(getActivity())){
			viewTypeTextView.setVisibility(View.VISIBLE);
			viewTypeL.setVisibility(View.VISIBLE);
		}
		
		// Looks up ids by name, so theme button n is at index n - 1. The layout must define ids
		// named viewer_setting_theme_imageButton1 to 6, because every element gets a listener
		// below.
		for (int i = 0; i < 6; i++) {
			int resourceId = getActivity().
					getResources().getIdentifier("viewer_setting_theme_imageButton"+(i+1), "id", getActivity().getPackageName());
			themeIds[i] = resourceId;
			themeButtons[i] = (ImageButton) view.findViewById(resourceId);
		}
		
		// Themes 7 and 8 are RelativeLayouts and are kept out of themeButtons. Their clicks still
		// reach the theme branches through their ids.
		RelativeLayout theme7Button = (RelativeLayout) view.findViewById(R.id.viewer_setting_theme_imageButton7);
		RelativeLayout theme8Button = (RelativeLayout) view.findViewById(R.id.viewer_setting_theme_imageButton8);
		
		// Names ending 1 to 15 map to indices 0 to 14, and so to colorPalette[0] to [14].
		for (int i = 0; i < 15; i++) {
			int resourceId = (
					getActivity().getResources().getIdentifier(("viewer_setting_textColor_imageButton"+
						(i+1)), "id", getActivity().getPackageName())
					);
			textColorIds[i] = resourceId;
			textColorButtons[i] = (ImageButton) view.findViewById(resourceId);
		}
		
		// Names ending 1 to 17 map to indices 0 to 16. The last two are the marker entries of
		// colorPalette.
		for (int i = 0; i < 17; i++)
		{
			int resourceId = (getActivity().
					getResources().getIdentifier(
							("viewer_setting_backgroundColor_imageButton"+
						(i+1)), "id", getActivity().getPackageName()));
			backgroundColorIds[i] = resourceId;
			backgroundColorButtons[i] = (ImageButton) view.findViewById(resourceId);
		}
		
		if (ViewerPrefs.getPageView(getActivity(),isLargeScreen(getActivity())) == 1)
		{
			leftViewTypeButton.setSelected(true);
			rightViewTypeButton.setSelected(false);
		}
		else
		{
			leftViewTypeButton.setSelected(false);
			rightViewTypeButton.setSelected(true);
		}
		
		if (ViewerPrefs.getPageViewControl(getActivity()) == 0)
		{
			controlTypeAButton.setSelected(true);
			controlTypeBButton.setSelected(false);
		}
		else
		{
			controlTypeAButton.setSelected(false);
			controlTypeBButton.setSelected(true);
		}
			
		// These locals use the same ids as the fields found earlier, so within this layout they
		// refer to the same two buttons.
		ImageButton leftVolumeButton = (ImageButton)view.findViewById(R.id.viewer_setting_left_volume_imageButton);
		ImageButton rightVolumeButton = (ImageButton)view.findViewById(R.id.viewer_setting_right_volume_imageButton);
		
		LinearLayout userColorLayout = (LinearLayout)view.findViewById(R.id.ly_user_pic_text);
		LinearLayout userColorLayout2 = (LinearLayout)view.findViewById(R.id.ly_user_pic_text2);
		
		//최상위 전체뷰
		RelativeLayout allViewLayout = (RelativeLayout)view.findViewById(R.id.rl_all_view);
		
		exitButton.setOnClickListener(clickListener);
		allViewLayout.setOnClickListener(clickListener);
		pageTypeLeftButton.setOnClickListener(clickListener);
		pageTypeRightButton.setOnClickListener(clickListener);
		textStyle1Button.setOnClickListener(clickListener);
		textStyle2Button.setOnClickListener(clickListener);
		textStyle3Button.setOnClickListener(clickListener);
		leftTextSizeButton.setOnClickListener(clickListener);
		rightTextSizeButton.setOnClickListener(clickListener);
		userColorLayout.setOnClickListener(clickListener);
		userColorLayout2.setOnClickListener(clickListener);
		leftMarginButton.setOnClickListener(clickListener);
		rightMarginButton.setOnClickListener(clickListener);
		leftViewTypeButton.setOnClickListener(clickListener);
		rightViewTypeButton.setOnClickListener(clickListener);
		leftIntervalButton.setOnClickListener(clickListener);
		rightIntervalButton.setOnClickListener(clickListener);
		leftVolumeButton.setOnClickListener(clickListener);
		rightVolumeButton.setOnClickListener(clickListener);
		controlTypeAButton.setOnClickListener(clickListener);
		controlTypeBButton.setOnClickListener(clickListener);
		theme7Button.setOnClickListener(clickListener);
		theme8Button.setOnClickListener(clickListener);
		
		for (ImageButton themeButton: themeButtons)
		{
			themeButton.setOnClickListener(clickListener);
		}
		
		for (ImageButton textColorButton: textColorButtons)
		{
			textColorMode = true;
			textColorButton.setOnClickListener(clickListener);
		}
		
		for (ImageButton backgroundColorButton : backgroundColorButtons)
		{
			textColorMode = false;
			backgroundColorButton.setOnClickListener(clickListener);
		}
		leftVolumeButton.setOnClickListener(clickListener);
		rightVolumeButton.setOnClickListener(clickListener);
		userColor3Layout.setOnClickListener(clickListener);
		userColor4Layout.setOnClickListener(clickListener);
		
		// Restores the font choice: 1 selects the first button, 2 the second, and any other value
		// the third.
		int font = ViewerPrefs.getFont(getActivity());
		switch (font) {
			case 1:
				textStyle1Button.setSelected(true);
				textStyle2Button.setSelected(false);
				textStyle3Button.setSelected(false);
				break;
			case 2:
				textStyle1Button.setSelected(false);
				textStyle2Button.setSelected(true);
				textStyle3Button.setSelected(false);
				break;
			default:
				textStyle1Button.setSelected(false);
				textStyle2Button.setSelected(false);
				textStyle3Button.setSelected(true);
		}
		
		//글씨크기
		int textSize = ViewerPrefs.getTextSize(getActivity());
		textSizeValue.setText(String.valueOf(textSize));
		
		//여백크기
		int marginSize = ViewerPrefs.getMarginSize(getActivity());
		marginValue.setText(String.valueOf(marginSize));
		
	
		
		//줄간격
		float linegap = ViewerPrefs.getLineGap(getActivity());
		
	
		
		
		// Shown as a rounded percentage, for example 1.4 displays as 140%.
		intervalValue.setText(String.format("%.0f", linegap * 100) + "%");
	
		
		
		//테마컬러 
		int theme = ViewerPrefs.getThemeColor(getActivity());
		// Themes 0 to 5 select the matching button, and themes 6 and 7 show their markers. Any
		// other stored value leaves all six buttons unselected and both markers with their layout
		// visibility.
		for (int i = 0; i < 6; i++) {
			if (theme == i) {
				themeButtons[i].setSelected(true);
				selectedTheme7.setVisibility(View.GONE); 
				selectedTheme8.setVisibility(View.GONE);
			} else {
				themeButtons[i].setSelected(false);
			}
		}
		if (theme == 6) {
			selectedTheme7.setVisibility(View.VISIBLE);
			selectedTheme8.setVisibility(View.GONE);
		} else if (theme == 7) {
			selectedTheme7.setVisibility(View.GONE);
			selectedTheme8.setVisibility(View.VISIBLE);
			
		}

		
		// With no custom text color in use, the preset button whose palette entry equals the
		// stored color is selected. A stored color that is not in the palette leaves every button
		// unselected but still colors the previews. With a custom color in use, the previews take
		// the custom color and the frame is marked used.
		if (ViewerPrefs.getUseTextColor(getActivity()) == 0)
		{
			int textColor = ViewerPrefs.getTextColor(getActivity());
			for (int i = 0; i < textColorIds.length; i++)
			{
				if (textColor == colorPalette[i])
				{
					textColorButtons[i].setSelected(true);
				}
				else
				{
					textColorButtons[i].setSelected(false);
				}
			}
			
			pattern01Text.setTextColor(textColor);
			pattern02Text.setTextColor(textColor);
			pattern03Text.setTextColor(textColor);
			pattern04Text.setTextColor(textColor);
			userColor3Layout.setBackgroundResource(R.drawable.round_user_none);
		}
		else
		{
			pattern01Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
			pattern02Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
			pattern03Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
			pattern04Text.setTextColor(ViewerPrefs.getUserTextColor(getActivity()));
			userColor3Layout.setBackgroundResource(R.drawable.round_user_used);
		}
		
		if (ViewerPrefs.getUseBackgroundColor(getActivity()) == 0)
		{
			// The stored background is read with its default applied. Markers 1 and 2 match
			// background indices 15 and 16, so those buttons show as selected, and the value is
			// passed to the tiles unchanged.
			int backgroundColor = ViewerPrefs.getBackgroundColorWithDefault(getActivity());
			for (int i = 0; i < backgroundColorIds.length; i++) {
				if (backgroundColor == colorPalette[i]) {
					backgroundColorButtons[i].setSelected(true);
				} else {
					backgroundColorButtons[i].setSelected(false);
				}
			}
			pattern01Layout.setBackgroundColor(backgroundColor);
			pattern02Layout.setBackgroundColor(backgroundColor);
			pattern03Layout.setBackgroundColor(backgroundColor);
			pattern04Layout.setBackgroundColor(backgroundColor);
			userColor4Layout.setBackgroundResource(R.drawable.round_user_none);
		}
		else
		{
			pattern01Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
			pattern02Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
			pattern03Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
			pattern04Layout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(getActivity()));
			userColor4Layout.setBackgroundResource(R.drawable.round_user_used);
		}
		
	
		
		// The pattern tiles get their listener only after their colors have been restored.
		pattern01Layout.setOnClickListener(clickListener);
		pattern02Layout.setOnClickListener(clickListener);
		pattern03Layout.setOnClickListener(clickListener);
		pattern04Layout.setOnClickListener(clickListener);
		
		// Patterns 0 to 3 show the matching check mark. Any other stored value leaves all four
		// marks with their layout visibility.
		int pattern = ViewerPrefs.getPattern(getActivity());
	
		
		if (pattern == 0)
		{
			pattern01Selected.setVisibility(View.VISIBLE);
			pattern02Selected.setVisibility(View.GONE);
			pattern03Selected.setVisibility(View.GONE);
			pattern04Selected.setVisibility(View.GONE);
		}
		if (pattern == 1)
		{
			pattern01Selected.setVisibility(View.GONE);
			pattern02Selected.setVisibility(View.VISIBLE);
			pattern03Selected.setVisibility(View.GONE);
			pattern04Selected.setVisibility(View.GONE);
		}
		if (pattern == 2)
		{
			pattern01Selected.setVisibility(View.GONE);
			pattern02Selected.setVisibility(View.GONE);
			pattern03Selected.setVisibility(View.VISIBLE);
			pattern04Selected.setVisibility(View.GONE);
		}
		if (pattern == 3)
		{
			pattern01Selected.setVisibility(View.GONE);
			pattern02Selected.setVisibility(View.GONE);
			pattern03Selected.setVisibility(View.GONE);
			pattern04Selected.setVisibility(View.VISIBLE);
		}
		
		// Volume mode 1 selects the left button, and any other value selects the right.
		if (ViewerPrefs.getVolume(getActivity()) == 1)
		{
			leftVolumeButton.setSelected(true);
			rightVolumeButton.setSelected(false);
		}
		else
		{
			leftVolumeButton.setSelected(false);
			rightVolumeButton.setSelected(true);
		}
			
		if (ViewerPrefs.getPage(getActivity()) == 1) //좌 우 페이지 넘기기 방식
		{
			pageTypeLeftButton.setSelected(true);
			pageTypeRightButton.setSelected(false);
		}
		else
		{
			pageTypeLeftButton.setSelected(false);
			pageTypeRightButton.setSelected(true);
		}
		
		return view;
	}
}
