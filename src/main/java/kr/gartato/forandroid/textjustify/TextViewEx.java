package kr.gartato.forandroid.textjustify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import kr.gartato.forandroid.viewer.ViewerPrefs;

/**
 * When wrapEnabled is set, this view draws the text itself from the TextJustifier's line offsets
 * and per-line maps (text, needUnderline, horizontalOffset, align). Otherwise TextView draws
 * normally.
 */
@SuppressLint("AppCompatCustomView")
public class TextViewEx extends TextView	{
	private ScrollView scrollContainer;
	private TextJustifier textSplitter;

	private float justifySpacing;
	private String[] words;
	private String needUnderline;

	private Paint paint = new Paint();

	boolean layoutCached = false;
	boolean keyboardVisible = false;

	private float xOffset = 0.0f;
	private float lineY = 0.0f;

	private boolean wrapEnabled = false;
	private int startHeight = 0;
	
	private Bitmap cacheBitmap = null;
	private boolean drawingCacheEnabled = false;
	
	private RedrawListener redrawListener = null;

	private int lastWidth = 0;
	private Context context;
	
	public TextViewEx(Context context) {
		super(context);
		this.context = context;
	}
	
	public TextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * Clearing layoutCached makes the next draw lay out every line again.
	 */
	public void setTextWrapped(String text, boolean isWrapped){
		this.layoutCached = false;
		this.wrapEnabled = isWrapped;
		super.setText(text);
	}
	
	public void setRedrawListener(RedrawListener listener){
		this.redrawListener = listener;
	}

	@SuppressLint({"NewApi", "DrawAllocation"})
	@Override
	protected void onDraw(Canvas canvas) {
		// wrapEnabled 가 true 일때만 줄이 넘어가는것을 인위적으로 조작하게 된다.
		if(wrapEnabled) {
			Canvas screenCanvas = canvas;
			// 드로잉 캐시가 켜져 있으면 비트맵에 그려 두고 재사용한다
			if(drawingCacheEnabled){
				// The bitmap is blitted while the layout it holds is current. New text, a redraw
				// request or a new size (onSizeChanged drops it) draws every line into a new one.
				if(cacheBitmap != null && layoutCached) {
					// 캐싱된 데이터가 있기 때문에 다시 렌더링할 필요가 없이 캐시에 저장된 비트맵을 화면에 그려주면 된다
					canvas.drawBitmap(cacheBitmap, 0, 0, paint);
					return;
				} else {
					// 최초 실행시 비트맵을 새로 인스턴스를 만든다.
					cacheBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_4444);
					// 화면 렌더링할 캔버스를 전달된 캔버스 대신에 비트맵을 그려줄 캔버스로 바꿔준다
					canvas = new Canvas(cacheBitmap);
					layoutCached = false;
				}
			}
			// 줄별 y 오프셋과 줄별 정보(text, needUnderline, horizontalOffset, align)를 가져온다.
			ArrayList<Float> lineOffsets = this.textSplitter.getLineOffsets();
			ArrayList<Map<String, String>> justifiedLines = this.textSplitter.getJustifiedLines();
			
			// With no lines, nothing is drawn and redrawListener is not called.
			if(lineOffsets.size() == 0) return;
	
			// 문단 정렬시(각 줄의 문장의 길이를 맞출때) 문장들 사이의 간격의 길이를 계산하여 수평을 맞출때 사용한다.
			float spacerWidth;
			
			paint.setColor(this.getCurrentTextColor());
			paint.setTypeface(this.getTypeface());
			paint.setTextSize(this.getTextSize());
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	
			// The space is measured after the font and size are set, so it matches the drawn text.
			spacerWidth = paint.measureText(" ");
	
			// lineY starts as the line height, by which the last line's offset falls short of the
			// content height. The cached branch divides by it.
			lineY = this.textSplitter.getContentHeight() - lineOffsets.get(lineOffsets.size() - 1);
			
			// 캔버스 폭이 바뀌면 레이아웃을 다시 그린다
			if(lastWidth != canvas.getWidth()) {
				// A width change forces a full pass, because every gap depends on getWidth().
				layoutCached = false;
				lastWidth = canvas.getWidth();
			}

			// layoutCached 가 true 면, 파일의 렌더링 처리가 끝난 경우이다.
			// 렌더링 처리가 아직 한번도 수행한적이 없다면, layoutCached 는 false 이다.
			if(layoutCached == false){
				// Render EACH LINE
				for (int i = 0; i < lineOffsets.size(); i++) {
					// 페이지 내의 각 줄의 Y축의 오프셋을 lineY 에 설정한다.
					lineY = lineOffsets.get(i);
					// 각 라인의 문장을 단어별로 잘라서 스페이스를 기준으로 분할한다.
					words = justifiedLines.get(i).get("text").split(" ");
					// 각 라인에 밑줄을 그려야 하는지를 판정하는 문자열이다.
					needUnderline = justifiedLines.get(i).get("needUnderline");
					float lineStringWidth = 0;
					float wordsSpaceGap = 0;
					// 줄의 단어 폭 합계
					for (int j = 0; j < words.length; j++) {
						lineStringWidth += paint.measureText(words[j]);
					}
					// Gap example: width 720, xOffset 20, words totalling 600, 5 words, space 10
					// gives (720-20-600)/4-10 = 15 extra px per gap.
					xOffset = Float.parseFloat(justifiedLines.get(i).get("horizontalOffset"));
					// 남는 폭을 단어 사이 개수로 나눠 추가 간격을 구한다
					wordsSpaceGap = (this.getWidth() - xOffset - lineStringWidth) / (words.length - 1) - spacerWidth;

					// Left-aligned lines drop a positive extra gap and keep single spaces. A
					// negative gap still squeezes words that overflow.
					if(justifiedLines.get(i).get("align").equals("left") && wordsSpaceGap >= 0) wordsSpaceGap = 0;
					
					// 밑줄이 필요 없는 줄은 단어별로 간격을 맞춰 그린다
					if(!"Y".equals(needUnderline)){
						// Paint is shared, so an underline left on by an earlier line must be
						// turned off here.
						paint.setUnderlineText(false);
						for (int j = 0; j < words.length; j++) {
							canvas.drawText(words[j], xOffset, lineY, paint);
							xOffset += paint.measureText(words[j]) + spacerWidth + wordsSpaceGap;
						}
					} else {
						float baseLineTop;
						if(i == 0){
							// 35dp 를 px 단위로 변환하여 첫 줄 위쪽 기준선을 정한다
							int lineSpacingValue = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 35, 
								context.getResources().getDisplayMetrics()
							);
							// The first line has no previous offset, so its rule sits 35dp above
							// its baseline. Later lines use the previous line's offset.
							baseLineTop = lineOffsets.get(0) - lineSpacingValue; // 첫 줄의 기준선 계산
						} else {
							// i번째 줄의 시작 y 좌표는 i-1번째 줄의 y좌표가 된다.
							baseLineTop = lineOffsets.get(i - 1);
						}

						// -- 서체에 줄긋기 시작 -----------------------------------
						paint.setStrokeWidth(1);
						paint.setColor(Color.BLACK);
						canvas.drawLine(0, baseLineTop, this.getWidth(), baseLineTop, paint);
						
						paint.setColor(0xFF707070);
						// Two 1px rules are drawn: black, then gray one pixel lower.
						canvas.drawLine(0, baseLineTop + 1, this.getWidth(), baseLineTop + 1, paint);
						// -- 서체에 줄긋기 끝 -------------------------------------
						
						// -- 밑줄 긋는 작업을 끝냈으니 여기서 설정변경 -----------
						paint.setColor(this.getCurrentTextColor());
						// The rule left the paint black or gray, so the text color is restored
						// before drawing the text.
						paint.setUnderlineText(true);
						// -- 서체에 본문 내용 그리기 시작 ---------
						canvas.drawText(justifiedLines.get(i).get("text"), xOffset, lineY, paint);
						// -- 서체에 본문 내용 그기라 끝 -----------
						xOffset += paint.measureText(justifiedLines.get(i).get("text")) + spacerWidth + wordsSpaceGap;
					}
				}
	
				// 문서 렌더링 처리가 끝났으니 레이아웃 캐시 기능을 활성화 한다.
				layoutCached = true;
			} else {
				// 화면 렌더링이 [layoutCached 를 true] 처리가 된 다음 화면 표시와 관련된 이벤트 발생시 이곳에서 화면을 다시 그려준다.
				
				// Rows start at the first line's offset, a line height lower for each "\n" the text
				// begins with, as every part after the first does.
				int startY = scrollContainer.getScrollY() - this.startHeight - (int) (lineOffsets.get(0) - lineY);
				// Scrolled above this view's start, drawing begins at line 0.
				if (startY < 0) startY = 0;
				
				// Example: line height and first offset 40, scrollY 1000, startHeight 200 gives
				// startY 800 and startIdx 20. A container height of 600 gives endIdx 1400/40+1 = 36.
				int startIdx = (int)(startY / lineY);			// 현재 드로잉 해야 할 문장 index

				int endIdx = (int)((startY + scrollContainer.getHeight()) / lineY) + 1;	// 드로잉을 끝낼 문장 index
				
				if(this.startHeight > 0){
					endIdx += endIdx - startIdx;
					// The drawn window is doubled downwards and held to at most 100 lines ending at endIdx.
					if(endIdx - startIdx > 100) startIdx = endIdx - 100;
				}
				
				// 끝 index 가 줄 개수를 넘지 않게 한다
				int drawLength = endIdx > lineOffsets.size() ? lineOffsets.size() : endIdx;

				// context must be an Activity. In this mode, drawing runs from startIdx to the
				// last line and does not stop at drawLength.
				if(ViewerPrefs.getPage((Activity)context) == 1){
					for (int i = startIdx; i < lineOffsets.size(); i++) {
						lineY = lineOffsets.get(i);
						words = justifiedLines.get(i).get("text").split(" ");
						needUnderline = justifiedLines.get(i).get("needUnderline");
						float lineStringWidth = 0;
						float wordsSpaceGap = 0;
						for (int j = 0; j < words.length; j++) {
							lineStringWidth += paint.measureText(words[j]);
						}
	
						xOffset = Float.parseFloat(justifiedLines.get(i).get("horizontalOffset"));
						wordsSpaceGap = (this.getWidth() - xOffset - lineStringWidth) / (words.length - 1) - spacerWidth;

						if(justifiedLines.get(i).get("align").equals("left") && wordsSpaceGap >= 0) wordsSpaceGap = 0;
						
						if(!"Y".equals(needUnderline)){
							paint.setUnderlineText(false);
							for (int j = 0; j < words.length; j++) {
								canvas.drawText(words[j], xOffset, lineY, paint);
								xOffset += paint.measureText(words[j]) + spacerWidth + wordsSpaceGap;
							}
						} else {
							float baseLineTop;
							if(i == 0){
								// 35dp 를 px 단위로 변환하여 첫 줄 위쪽 기준선을 정한다
								int lineSpacingValue = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 35, 
									context.getResources().getDisplayMetrics()
								);
								baseLineTop = lineOffsets.get(0) - lineSpacingValue; // 첫 줄의 기준선 계산
							} else {
								// i번째 줄의 시작 y 좌표는 i-1번째 줄의 y좌표가 된다.
								baseLineTop = lineOffsets.get(i - 1);
							}

							// -- 서체에 줄긋기 시작 -----------------------------------
							paint.setStrokeWidth(1);
							paint.setColor(Color.BLACK);
							canvas.drawLine(0, baseLineTop, this.getWidth(), baseLineTop, paint);
							
							paint.setColor(0xFF707070);
							canvas.drawLine(0, baseLineTop + 1, this.getWidth(), baseLineTop + 1, paint);
							// -- 서체에 줄긋기 끝 -------------------------------------
							
							// -- 밑줄 긋는 작업을 끝냈으니 여기서 설정변경 -----------
							paint.setColor(this.getCurrentTextColor());
							paint.setUnderlineText(true);
							// -- 서체에 본문 내용 그리기 시작 ---------
							canvas.drawText(justifiedLines.get(i).get("text"), xOffset, lineY, paint);
							// -- 서체에 본문 내용 그기라 끝 -----------
							xOffset += paint.measureText(justifiedLines.get(i).get("text")) + spacerWidth + wordsSpaceGap;
						}
					}
				} else {
					for (int i = startIdx; i < drawLength; i++) {
						lineY = lineOffsets.get(i);
						words = justifiedLines.get(i).get("text").split(" ");
						needUnderline = justifiedLines.get(i).get("needUnderline");
						float lineStringWidth = 0;
						float wordsSpaceGap = 0;
						// 줄의 단어 폭 합계
						for (int j = 0; j < words.length; j++) {
							lineStringWidth += paint.measureText(words[j]);
						}
	
						xOffset = Float.parseFloat(justifiedLines.get(i).get("horizontalOffset"));
						// 남는 폭을 단어 사이 개수로 나눠 추가 간격을 구한다
						wordsSpaceGap = (this.getWidth() - xOffset - lineStringWidth) / (words.length - 1) - spacerWidth;

						if(justifiedLines.get(i).get("align").equals("left") && wordsSpaceGap >= 0) wordsSpaceGap = 0;
						
						if(!"Y".equals(needUnderline)){
							paint.setUnderlineText(false);
							for (int j = 0; j < words.length; j++) {
								canvas.drawText(words[j], xOffset, lineY, paint);
								xOffset += paint.measureText(words[j]) + spacerWidth + wordsSpaceGap;
							}
						} else {
							float baseLineTop;
							if(i == 0){
								// 35dp 를 px 단위로 변환하여 첫 줄 위쪽 기준선을 정한다
								int lineSpacingValue = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 35, 
									context.getResources().getDisplayMetrics()
								);
								baseLineTop = lineOffsets.get(0) - lineSpacingValue; // 첫 줄의 기준선 계산
							} else {
								baseLineTop = lineOffsets.get(i - 1);
							}

							// -- 서체에 줄긋기 시작 -----------------------------------
							paint.setStrokeWidth(1);
							paint.setColor(Color.BLACK);
							canvas.drawLine(0, baseLineTop, this.getWidth(), baseLineTop, paint);
							
							paint.setColor(0xFF707070);
							canvas.drawLine(0, baseLineTop + 1, this.getWidth(), baseLineTop + 1, paint);
							// -- 서체에 줄긋기 끝 -------------------------------------
							
							// -- 밑줄 긋는 작업을 끝냈으니 여기서 설정변경 -----------
							paint.setColor(this.getCurrentTextColor());
							paint.setUnderlineText(true);
							// -- 서체에 본문 내용 그리기 시작 ---------
							canvas.drawText(justifiedLines.get(i).get("text"), xOffset, lineY, paint);
							// -- 서체에 본문 내용 그기라 끝 -----------
							xOffset += paint.measureText(justifiedLines.get(i).get("text")) + spacerWidth + wordsSpaceGap;
						}
					}
				}
			}

			// A pass drawn into the cache bitmap is put on the screen too.
			if(canvas != screenCanvas) screenCanvas.drawBitmap(cacheBitmap, 0, 0, paint);

			// This is called after every self-drawn pass, but not on the cached-bitmap path or the
			// empty-lines return.
			if(this.redrawListener != null) this.redrawListener.onRedrawn();
		} else {
			super.onDraw(canvas);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A width change itself is detected in onDraw. This call only makes sure a draw happens,
		// and drops a cache bitmap of the old size.
		cacheBitmap = null;
		invalidate();
	}
	
	@Override
	public void setDrawingCacheEnabled(boolean isEnabled){
		// This only records the flag for onDraw; View's own drawing cache setting is untouched.
		this.drawingCacheEnabled = isEnabled;
	}
	
	public void setHasRedraw(boolean flag) {
		// Passing false leaves layoutCached as it is.
		if(flag) this.layoutCached = false;
	}
	
	public void setKeyboardState(boolean flag){
		this.keyboardVisible = flag;
	}
	
	public void setScrvContainer(ScrollView scrv) {
		this.scrollContainer = scrv;
	}
	
	public void setStartHeight(int height){
		this.startHeight = height;
	}
	
	public void setTextSplitter(TextJustifier helper) {
		this.textSplitter = helper;
	}
	
	public void setWrapEnabled(boolean flag){
		this.wrapEnabled = flag;
	}
	
	public interface RedrawListener{
		void onRedrawn();
	}
}
