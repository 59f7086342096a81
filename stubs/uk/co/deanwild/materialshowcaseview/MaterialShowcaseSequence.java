/*
 * Stand-in for the showcase library's MaterialShowcaseSequence, which no package registry serves:
 * written for this app from its calls. start() shows the items one by one over the activity, each
 * as a dimmed layer with its text beside the target view and a dismiss button; the next item
 * follows the dismissal after the configured delay. Once the last item is dismissed, the
 * sequence's id is stored and a sequence with that id never shows again.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    private static final String PREFS_NAME = "material_showcase_sequences";

    private final Activity activity;
    private final String sequenceId;
    private final List<Item> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private int next = 0;

    private static class Item {
        final View target;
        final String content;
        final String dismissText;

        Item(View target, String content, String dismissText) {
            this.target = target;
            this.content = content;
            this.dismissText = dismissText;
        }
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        items.add(new Item(target, content, dismissText));
        return this;
    }

    public void start() {
        if (prefs().getBoolean(sequenceId, false)) {
            return;
        }
        showNextAfterDelay();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    private void showNextAfterDelay() {
        handler.postDelayed(this::showNext, config.getDelay());
    }

    private void showNext() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (next >= items.size()) {
            prefs().edit().putBoolean(sequenceId, true).apply();
            return;
        }
        Item item = items.get(next++);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

        FrameLayout layer = new FrameLayout(activity);
        layer.setBackgroundColor(Color.argb(200, 0, 0, 0));
        layer.setClickable(true);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);

        TextView content = new TextView(activity);
        content.setText(item.content);
        content.setTextColor(Color.WHITE);
        content.setTextSize(18);
        panel.addView(content);

        Button dismiss = new Button(activity);
        dismiss.setText(item.dismissText);
        dismiss.setOnClickListener(v -> {
            decor.removeView(layer);
            showNextAfterDelay();
        });
        panel.addView(dismiss);

        // The text goes below a target in the upper half of the screen and above one in the
        // lower half, so it never covers the view it explains.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (item.target != null) {
            int[] location = new int[2];
            item.target.getLocationInWindow(location);
            int height = decor.getHeight();
            if (location[1] + item.target.getHeight() / 2 > height / 2) {
                panelParams.gravity = Gravity.BOTTOM;
                panelParams.bottomMargin = Math.max(0, height - location[1]);
            } else {
                panelParams.gravity = Gravity.TOP;
                panelParams.topMargin = location[1] + item.target.getHeight();
            }
        }
        layer.addView(panel, panelParams);
        decor.addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
