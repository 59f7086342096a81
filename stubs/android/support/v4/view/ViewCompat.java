/*
 * Stand-in for the one support library ViewCompat call graphview 4.2.2 makes (support-v4 27.1.1
 * is served by no package registry): the framework's own View method.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
