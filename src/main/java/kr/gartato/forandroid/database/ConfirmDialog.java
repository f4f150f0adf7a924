/*
 * Shows a message from the caller above three buttons. The constructor only stores the texts and
 * listeners; onCreate, which runs when the dialog is first shown, binds them to the confirm_dialog
 * layout by position.
 */
package kr.gartato.forandroid.database;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.gartato.forandroid.R;

/**
 * A dialog with a message and three labelled buttons. Each button calls the listener the caller
 * passed for it; the listeners dismiss the dialog themselves.
 */
public class ConfirmDialog extends Dialog {

    private String message;
    private String[] labels;
    private View.OnClickListener[] listeners;

    public ConfirmDialog(Activity context, String message, String btn1Label, String btn2Label, String btn3Label,
                         View.OnClickListener btn1Listener, View.OnClickListener btn2Listener, View.OnClickListener btn3Listener) {
        super(context);
        this.message = message;
        // Index i of labels and listeners belongs to the i-th button id in onCreate, so the order
        // of the constructor's arguments decides which button does what.
        this.labels = new String[]{btn1Label, btn2Label, btn3Label};
        this.listeners = new View.OnClickListener[]{btn1Listener, btn2Listener, btn3Listener};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects a window feature requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);

        ((TextView) findViewById(R.id.tv_confirm_msg)).setText(message);
        int[] ids = {R.id.btn_confirm1, R.id.btn_confirm2, R.id.btn_confirm3};
        for (int i = 0; i < ids.length; i++) {
            Button button = (Button) findViewById(ids[i]);
            button.setText(labels[i]);
            // A null listener leaves that button with no click action, so tapping it does not
            // close the dialog.
            button.setOnClickListener(listeners[i]);
        }
    }
}
