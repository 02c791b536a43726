package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * Container class to list active views.
 */
public class OverlayLayout extends FrameLayout {
    /**
     * Maps each origin code to the view currently attached for it.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, View> views = new HashMap<>();

    public OverlayLayout(@NonNull Context context) {
        super(context);
    }

    /**
     * Positions the selected view on the given list of points. Additional points are ignored.
     *
     * @param origin The source of the request.
     * @param eventPoints The list of event points.
     */
    public void positionView(int origin,
                             @NonNull PointF[] eventPoints) {
        // Origins with no stored view are ignored.
        View targetView = views.get(origin);
        if (targetView == null)
            return;

        // Kill any ongoing animations and move the view.
        targetView.clearAnimation();
        // Only origin 1 moves its view; other origins just have their animation cleared. For
        // origin 1, eventPoints needs at least one element.
        if (origin == 1) {
            PointF firstPoint = eventPoints[0];
            // Centres the view on the first point: a 100x40 view at (300, 200) gets translation
            // (250, 180). Odd sizes lose half a pixel to integer division.
            float tx = (int) (firstPoint.x - (targetView.getWidth() / 2));
            float ty = (int) (firstPoint.y - (targetView.getHeight() / 2));
            targetView.setTranslationX(tx);
            targetView.setTranslationY(ty);
        }
    }

    /**
     * Replaces the view for the given origin with a view created by the given effect.
     *
     * @param origin The type of trigger.
     * @param effect The effect whose view is added, or null to only remove the current view.
     */
    public void setEffect(int origin,
                          @Nullable OverlayEffect effect) {
        // Remove any current view.
        View currentView = this.views.get(origin);
        // The old view leaves the layout before the effect is asked for a new one, so a null
        // effect or a null view leaves the origin with nothing shown.
        if (currentView != null)
            removeView(currentView);

        // If the effect is null, just return, otherwise start process.
        if (effect == null)
            return;

        // Create the new view (optional) and add it to the tree.
        View newView = effect.createEffectView(getContext(), this);
        // The map entry is replaced only when a new view exists.
        if (newView != null) {
            this.views.put(origin, newView);
            addView(newView);
        }
    }
}
