package app.camera;

import android.graphics.SurfaceTexture;

import androidx.annotation.NonNull;

import app.render.RenderTarget;

/**
 * Callbacks from GlCameraView, all on the GL thread. The scales passed to onFrame are
 * texture-coordinate factors of at most 1.
 */
public interface FrameListener {
    /**
     * Called on the GL thread after a frame has been drawn.
     * @param texture the surface texture
     * @param scaleX x scale
     * @param scaleY y scale
     */
    void onFrame(@NonNull SurfaceTexture texture, float scaleX, float scaleY);

    /**
     * Called on the GL thread once the texture has been created.
     * @param textureId the texture id
     */
    void onTextureCreated(int textureId);

    /**
     * Called on the GL thread when a renderer has been set.
     * @param renderTarget the renderer to use.
     */
    void onRendererReady(@NonNull RenderTarget renderTarget);
}
