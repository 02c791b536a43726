package app.overlay;

import android.content.res.TypedArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helper class that loads the effect from the attribute set.
 * <p>
 * It looks for a string (the class name that conforms to the
 * {@link OverlayEffect} interface), attempting to create a new instance.
 */
public class EffectLoader
{
    private OverlayEffect effect = null;

    /**
     * Index 2 of the typed array must hold the fully qualified class name of the effect.
     */
    public EffectLoader(@NonNull TypedArray ta) {
        // Attribute index holding the effect's class name
        String name = ta.getString(2);
        if (name != null) {
            try {
                // Any failure leaves the effect null and getEffect returns null. This covers an
                // unknown class, a class that is not an OverlayEffect, and a missing usable
                // constructor.
                effect = (OverlayEffect) Class.forName(name).newInstance();
            } catch (Exception e) {
                // Leave the effect unset if the class cannot be instantiated.
            }
        }
    }

    @Nullable
    public OverlayEffect getEffect() {
        return this.effect;
    }
}
