/*
 * Edit field that hands a Back key press to a registered listener before the input method sees it.
 */
package kr.gartato.forandroid.memo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class CoustomEditText extends EditText {

    public CoustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OnBackListener backListener = null;
    public interface OnBackListener{
        void onBackKey(int keyCode);
    }

    public void setEditBackListener(OnBackListener listener){
        this.backListener = listener;
    }

    /**
     * Only the key-down of Back is taken: it passes 1 to the listener and returns true, so neither
     * the IME nor the activity receives it; a listener must be set beforehand. Key-up and other
     * keys go to default handling.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                backListener.onBackKey(1);
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
