/*
 * Makes one child per adapter item and places the children side by side in one row, shifted left
 * by offsetX. Touches go to a GestureDetector: a drag moves offsetX directly, while a fling hands
 * it to a Scroller that computeScroll follows frame by frame. Every move requests a new layout.
 * When the adapter changes, dataChanged is set and the next measure or layout rebuilds the
 * children from the adapter.
 */
package kr.gartato.forandroid.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * The end-of-episode row of recommended novels: an AdapterView that lays its items out side by side
 * and scrolls sideways by drag and fling. A tap on an item goes to the OnItemClickListener, and every
 * change between idle, dragging and flinging goes to the OnScrollStateChangedListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
  public interface OnScrollStateChangedListener {
    public enum ScrollState { SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING }

    public void onScrollStateChanged(ScrollState scrollState);
  }

  private ListAdapter adapter;
  private boolean dataChanged = false;
  /**
   * The number of pixels the row is scrolled left; moveRowTo keeps it between 0 and rowWidth minus
   * the view's width.
   */
  private int offsetX = 0;
  /**
   * The sum of the children's widths, recomputed at each layout; it stays 0 until the first
   * layout, so nothing can scroll before then.
   */
  private int rowWidth = 0;
  private final Scroller scroller;
  private final GestureDetector gestureDetector;
  private OnScrollStateChangedListener scrollStateListener;
  private OnScrollStateChangedListener.ScrollState scrollState = OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;

  private final DataSetObserver dataObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      dataChanged = true;
      requestLayout();
    }

    @Override
    public void onInvalidated() {
      dataChanged = true;
      requestLayout();
    }
  };

  public HorizontalListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    scroller = new Scroller(context);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // Stops a running fling, so touching the row holds it in place.
        scroller.forceFinished(true);
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Keeps a parent from taking over the gesture once a sideways drag has begun.
        getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
        // distanceX is the finger's movement since the last event and is positive when the finger
        // moves left, so the offset grows and the row slides left.
        moveRowTo((int) (offsetX + distanceX));
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
        // The velocity is negated because offsetX rises as the content moves left. The limits
        // match moveRowTo, and Math.max covers a row narrower than the view. invalidate starts the
        // computeScroll frames.
        scroller.fling(offsetX, 0, (int) -velocityX, 0, 0, Math.max(0, rowWidth - getWidth()), 0, 0);
        invalidate();
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        // The child index doubles as the adapter position, which holds because fillChildren keeps
        // exactly one child per item, in adapter order.
        for (int i = 0; i < getChildCount(); i++) {
          View child = getChildAt(i);
          if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
            performItemClick(child, i, adapter.getItemId(i));
            return true;
          }
        }
        return false;
      }
    });
  }

  public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
    scrollStateListener = listener;
  }

  private void setScrollState(OnScrollStateChangedListener.ScrollState state) {
    // Listeners hear only real changes, so the many onScroll calls of one drag report TOUCH_SCROLL
    // once.
    if (state != scrollState && scrollStateListener != null) {
      scrollStateListener.onScrollStateChanged(state);
    }
    scrollState = state;
  }

  // Moves the row to x, kept between its start and the point where its end meets the right edge.
  private void moveRowTo(int x) {
    // Example: with rowWidth 1000 and width 400, x=700 becomes 600 and x=-50 becomes 0. If the row
    // is narrower than the view, the upper limit is negative and the offset stays 0.
    offsetX = Math.max(0, Math.min(x, rowWidth - getWidth()));
    requestLayout();
  }

  @Override
  public ListAdapter getAdapter() {
    return adapter;
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // Unregistering stops the old adapter's changes from relaying out this view; the offset resets
    // so a new list starts at its beginning.
    if (this.adapter != null) {
      this.adapter.unregisterDataSetObserver(dataObserver);
    }
    this.adapter = adapter;
    if (adapter != null) {
      adapter.registerDataSetObserver(dataObserver);
    }
    offsetX = 0;
    dataChanged = true;
    requestLayout();
  }

  @Override
  public View getSelectedView() {
    return null;
  }

  @Override
  public void setSelection(int position) {
  }

  // Makes one child per adapter item, reusing the child at the same position as its convertView.
  private void fillChildren() {
    if (!dataChanged) {
      return;
    }
    // Cleared before rebuilding, so both onMeasure and onLayout can call this and only the first
    // call in a pass does the work; a null adapter counts as zero items and removes every child.
    dataChanged = false;
    int count = adapter == null ? 0 : adapter.getCount();
    for (int i = 0; i < count; i++) {
      View old = i < getChildCount() ? getChildAt(i) : null;
      View child = adapter.getView(i, old, this);
      // If the adapter hands back the same view, it stays where it is; otherwise the new view
      // replaces the old one at position i.
      if (child != old) {
        if (old != null) {
          removeViewInLayout(old);
        }
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
          params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        addViewInLayout(child, i, params, true);
      }
    }
    while (getChildCount() > count) {
      removeViewInLayout(getChildAt(getChildCount() - 1));
    }
  }

  private int childSpec(int size) {
    // A fixed positive width or height is imposed exactly. WRAP_CONTENT and MATCH_PARENT are
    // negative constants, so those children measure at their own size.
    return size > 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    fillChildren();
    int height = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.measure(childSpec(child.getLayoutParams().width), childSpec(child.getLayoutParams().height));
      height = Math.max(height, child.getMeasuredHeight());
    }
    // The height is the tallest child's unless the parent fixes it; the width always takes the
    // spec's size, whatever its mode.
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
      height = MeasureSpec.getSize(heightMeasureSpec);
    }
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    fillChildren();
    // Example: widths 200, 200 and 200 with offsetX 100 put the left edges at -100, 100 and 300; x
    // ends at 500, so rowWidth is 600.
    int x = -offsetX;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
      x += child.getMeasuredWidth();
    }
    rowWidth = x + offsetX;
  }

  @Override
  public void computeScroll() {
    // While the fling runs, each frame moves the row and asks for another frame; the first frame
    // after it ends turns FLING back to IDLE.
    if (scroller.computeScrollOffset()) {
      moveRowTo(scroller.getCurrX());
      postInvalidate();
    } else if (scrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING) {
      setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = gestureDetector.onTouchEvent(event);
    // Only a drag ends here: a fling fires on the same ACTION_UP first and sets FLING, which
    // computeScroll clears later.
    if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        && scrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL) {
      setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
    }
    return handled || super.onTouchEvent(event);
  }
}
