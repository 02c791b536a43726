package app.overlay;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * EffectLoader builds implementations by class name through newInstance, which needs a public
 * no-argument constructor. If createEffectView returns null, OverlayLayout attaches nothing for
 * that origin.
 */
public interface OverlayEffect
{
    /**
     * Called whenever the trigger is invoked.
     * @param triggerType The type of trigger that invoked the effect.
     * @param point The center point of the trigger.
     */
    void onTrigger(@NonNull TriggerType triggerType,
                   @NonNull PointF point);

    /**
     * Called whenever the effect shows or hides the overlay.
     * @param triggerType The type of trigger that initiated the change.
     * @param visible Whether the new state is visible or not.
     * @param point The center point of the trigger.
     */
    void onShow(@NonNull TriggerType triggerType,
                boolean visible,
                @NonNull PointF point);

    /**
     * Returns a view to be used for this effect, or null. A returned view
     * will be added to the parent.
     *
     * @param context The current context.
     * @param parent  The parent where the effect will be attached.
     * @return The view that should be attached to the parent.
     */
    @Nullable
    View createEffectView(@NonNull Context context,
                          @NonNull ViewGroup parent);
}
