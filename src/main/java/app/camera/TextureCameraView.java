/*
 * Abstract camera preview drawn through a swappable render target; subclasses hold the current
 * target and apply new ones.
 */
package app.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.render.RenderTarget;

public abstract class TextureCameraView<T extends View, Output>
        extends CameraView2<T, Output> {
    public TextureCameraView(@NonNull Context preview, @NonNull ViewGroup parent) {
        super(preview, parent);
    }
    @NonNull
    public abstract RenderTarget getRenderer();
    public abstract void setRenderer(@NonNull RenderTarget renderer);
}
