package app.cards;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keeps a view clear of the soft keyboard: while the keyboard covers the bottom of the window,
 * the view's bottom padding is the keyboard's height.
 */
public class SoftKeyboardPadder implements ViewTreeObserver.OnGlobalLayoutListener {

    private final Activity activity;
    private final View view;
    private final int basePadding;

    public SoftKeyboardPadder(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
        this.basePadding = view.getPaddingBottom();
    }

    public void registerLayoutListener() {
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int covered = root.getHeight() - visible.bottom;
        // Less than a seventh of the window is the navigation bar, not a keyboard.
        int padding = covered > root.getHeight() / 7 ? covered : 0;
        if (view.getPaddingBottom() != basePadding + padding) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), basePadding + padding);
        }
    }
}
