/*
 * Watches this view's own size changes to tell whether the soft keyboard is open. On each change
 * it subtracts the visible frame's top and the new height from the display height. It fires the
 * shown or hidden listener only when that estimate crosses 100 pixels against the last reported
 * state.
 */
package kr.gartato.forandroid.textjustify;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class KeyboardDetectView extends View {

    private KeyboardShownListener shownListener;
    private KeyboardHiddenListener hiddenListener;
    /**
     * Last reported keyboard state, so each listener fires once per transition rather than on
     * every resize.
     */
    private boolean keyboardShown;

    public KeyboardDetectView(Context context) {
        this(context, null);
    }

    public KeyboardDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void dispatchHidden() {
        if (hiddenListener != null)
            hiddenListener.onHidden();
    }

    public void dispatchShown() {
        if (shownListener != null)
            shownListener.onShown();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) getContext();

        Rect r = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);

        int statusBarHeight = r.top;
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int deviceHeight = display.getHeight();

        // Example: display 1920, frame top 72, height 1000 gives 848, which counts as shown. A
        // result of exactly 100 changes neither state.
        int keyBoardHeight = deviceHeight - statusBarHeight - h;

        // Compares the height of the keyboard with a constant (100 in this case).
        // If the keyBoardHeight is greater than 100, the keyboard is considered visible.
        if (keyBoardHeight > 100 && !keyboardShown) {
            keyboardShown = true;
            dispatchShown();
        } else if (keyBoardHeight < 100 && keyboardShown) {
            keyboardShown = false;
            dispatchHidden();
        }
        // The superclass call comes after the listeners have already run.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnHiddenKeyboard(KeyboardHiddenListener hiddenListener) {
        this.hiddenListener = hiddenListener;
    }

    public void setOnShownKeyboard(KeyboardShownListener shownListener) {
        this.shownListener = shownListener;
    }

    public interface KeyboardHiddenListener {
        void onHidden();
    }

    public interface KeyboardShownListener {
        void onShown();
    }
}
