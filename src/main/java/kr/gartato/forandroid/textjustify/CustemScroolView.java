package kr.gartato.forandroid.textjustify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

// 이 클래스는 ScrollView 를 상속한 사용자 정의 클래스이다
public class CustemScroolView extends ScrollView	{
   	Rect visibleRect;						// 화면에 보이는 스크롤 뷰의 영역을 갖는 사각형
   	Handler handler = null;					// 여기에서는 아직 사용하고 있지 않는
   	private ScrollEdgeListener edgeListener = null;		// 스크롤이 맨 위나 맨 아래에 닿았을 때의 이벤트를 받기 위한 리스너
   	private ScrollDirectionListener directionListener = null;
   	
   	
   	private int previousScrollY = 0;
   	private int currentScrollY = 0;
   	
   	private long lastScrollTime = -1;
   	
   	public CustemScroolView(Context context, AttributeSet attrs) {
		super(context, attrs);
    }
	
	/**
	 * Polls every 100 ms. The scroll counts as settled only once no scroll event has refreshed
	 * lastScrollTime for more than 100 ms; until then the task reposts itself, so one chain runs
	 * per scroll.
	 */
	private class ScrollSettleTask implements Runnable{
		@Override
		public void run(){
			if(System.currentTimeMillis() - lastScrollTime > 100) {
				// scrolling has ended
				lastScrollTime = -1;
				// lastScrollTime is reset to -1 first, so the next scroll event starts a fresh
				// settle task.
				onScrollSettled();
			} else {
				// still scrolling -- repost
				postDelayed(this, 100);
			}
		}
	}
	
	private void onScrollStart(){
		// called when scrolling starts; nothing to do yet
	}
	
	private void onScrollSettled(){
		// scrolling has ended
		if(visibleRect == null){
			// The first call only captures the visible rect, because there is no earlier bottom to
			// compare against.
			visibleRect = new Rect();
			getLocalVisibleRect(visibleRect);
			return;
		}

		int prevBottom = visibleRect.bottom;
		getLocalVisibleRect(visibleRect);
		int viewHeight = this.getMeasuredHeight();
		View srcView = this.getChildAt(0);
		
		String direction = (currentScrollY < previousScrollY) ? "up" : "down";
		
		if(srcView != null) {
			// 스크롤 뷰의 차일드의 높이와 스크롤 뷰가 보여지고 있는 영역의 하단 좌표값이 같다면
			// 스크롤 뷰의 끝까지 스크롤 되었다는 의미이다.
			if(prevBottom <= 0 || viewHeight <= 0 || visibleRect.bottom != srcView.getMeasuredHeight()) {
				if(directionListener != null) directionListener.onDirectionChanged(direction);
			}
		}
	}
	
	private void checkScrollEdges(){
		// 스크롤 중에 하단 끝에 닿았거나 맨 위까지 올라갔을 때를 체크한다.

		if(visibleRect == null){
			visibleRect = new Rect();
			getLocalVisibleRect(visibleRect);
			return;
		}
		
		int prevBottom = visibleRect.bottom;
		int prevTop = visibleRect.top;
		
		getLocalVisibleRect(visibleRect);
		int viewHeight = this.getMeasuredHeight();
		
		View srcView = this.getChildAt(0);
		
		if(prevBottom > 0 && viewHeight > 0) {
			// 스크롤 뷰의 차일드의 높이와 스크롤 뷰가 보여지고 있는 영역의 하단 좌표값이 같다면
			// 스크롤 뷰의 끝까지 스크롤 되었다는 의미이다.
			if(prevBottom != visibleRect.bottom && visibleRect.bottom == srcView.getMeasuredHeight()) {
				if(edgeListener != null) edgeListener.onEdgeReached("bottom");
			}
		}
		
		// prevTop comes from the previous draw, so "top" is reported on every draw that starts at
		// the top, not just once.
		if(prevTop == 0) {
			if(edgeListener != null) edgeListener.onEdgeReached("top");
		}
	}

	public void setScrollDirectionListener(ScrollDirectionListener listener) {
		this.directionListener = listener;
	}
	
	public interface ScrollDirectionListener{
		void onDirectionChanged(String direction);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Scrolling invalidates the view, so edges are checked on every draw.
		checkScrollEdges();
	}

	
	@Override
	protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
		super.onScrollChanged(newX, newY, oldX, oldY);
		// first scroll event after idle: record where the scroll starts and start watching for it to settle
		if(lastScrollTime == -1){
			previousScrollY = oldY;
			onScrollStart();
			postDelayed(new ScrollSettleTask(), 100);
		}
		// every event moves the end, so the direction is from the start to where the scroll settles
		currentScrollY = newY;
		// -1 means idle. Refreshing the time on every event keeps the settle task reposting.
		lastScrollTime = System.currentTimeMillis();
	}
	
	public interface ScrollEdgeListener{
		void onEdgeReached(String direction);
	}
	
	public void setScrollBottomListener(ScrollEdgeListener listener){
		edgeListener = listener;
	}
}
