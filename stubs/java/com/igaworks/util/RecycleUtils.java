/*
 * Stand-in of IGAWorks' util class RecycleUtils (the IGAWorks SDK is not on Maven Central). Only the
 * member the app calls: recursiveRecycle(View), which detaches the drawables and listeners of a view
 * tree when a screen is destroyed.
 */
package com.igaworks.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class RecycleUtils {

    public static void recursiveRecycle(View root) {
        if (root == null) {
            return;
        }
        root.setBackground(null);
        root.setOnTouchListener(null);
        if (!(root instanceof AdapterView)) {
            root.setOnClickListener(null);
        }
        if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                recursiveRecycle(group.getChildAt(i));
            }
        }
    }
}
