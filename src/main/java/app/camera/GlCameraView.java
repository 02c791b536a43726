/*
 * Shows the camera stream on a GLSurfaceView that draws only on request. The GL thread creates an
 * external texture and SurfaceTexture, and each camera frame or layout pass requests a render.
 * drawFrame derives crop scales from the surface and stream aspect ratios, onDrawFrame folds
 * rotation and crop into the texture transform before drawing, and FrameListeners are called on
 * the GL thread.
 */
package app.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import app.gl.TextureHolder;
import app.ops.RenderPass;
import app.render.DefaultRenderTarget;
import app.render.RenderTarget;
import app.size.AspectRatio;

import com.synera.cards.yaowarat.R;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlCameraView extends TextureCameraView {

    /**
     * Both are set on the GL thread in onSurfaceCreated and reset by GlSurfaceCallback, so
     * getSurface returns null before creation and after destruction.
     */
    SurfaceTexture surfaceTexture;
    int textureId = 0;
    private View glContainer;
    private RenderTarget renderTarget;
    TextureHolder frameDrawer;
    /**
     * Reused for every frame so onDrawFrame allocates nothing.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * Copy-on-write so the GL thread can iterate while other threads change the set.
     */
    private final Set<FrameListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Reciprocals of the crop factors from drawFrame, so at most 1, read on the GL thread.
     */
    @VisibleForTesting
    float scaleX = 1f;
    @VisibleForTesting
    float scaleY = 1f;
    /**
     * Makes the renderer's first onSurfaceChanged report availability; GlSurfaceCallback clears
     * it.
     */
    boolean initialized;


    public GlCameraView(@NonNull Context preview, @NonNull ViewGroup parent) {
        super(preview, parent);
    }

    @Override
    protected void drawFrame(@NonNull RenderPass pass) {
        pass.start();
        // Until both stream and surface sizes are known, the pass is closed without rendering.
        if (streamWidth <= 0 || streamHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            pass.end(null);
            return;
        }
        AspectRatio view = AspectRatio.of(surfaceWidth, surfaceHeight);
        AspectRatio preview = AspectRatio.of(streamWidth, streamHeight);
        float scaleX;
        float scaleY;
        // Whichever side is relatively too long gets cropped: with view ratio 0.75 and stream
        // ratio 0.5625 the view is wider, so scaleY = 0.75 / 0.5625 ≈ 1.333 and the field becomes
        // 0.75.
        if (view.toFloat() >= preview.toFloat()) {
            scaleX = 1f;
            scaleY = view.toFloat() / preview.toFloat();
        } else {
            scaleX = preview.toFloat() / view.toFloat();
            scaleY = 1f;
        }
        // Mismatches up to 2% are drawn uncropped.
        cropping = scaleX > 1.02f || scaleY > 1.02f;
        this.scaleX = 1f / scaleX;
        this.scaleY = 1f / scaleY;
        ((GLSurfaceView) getView()).requestRender();
        pass.end(null);
    }

    @Override
    @NonNull
    public Class<SurfaceTexture> getOutputType() {
        return SurfaceTexture.class;
    }

    @Override
    @NonNull
    public Object getSurface() {
        return surfaceTexture;
    }

    @Override
    @NonNull
    View getContainer() {
        return glContainer;
    }

    @Override
    @NonNull
    protected View createPreview(@NonNull Context context, @NonNull ViewGroup parent) {
        View container = LayoutInflater.from(context)
                .inflate(R.layout.cameraview_gl_view, parent, false);
        ViewGroup previewContainer = (ViewGroup) container;
        GLSurfaceView surfaceView = previewContainer.findViewById(R.id.gl_surface_view);
        GlRenderer renderer = new GlRenderer();
        // GLSurfaceView needs the client version before setRenderer and the render mode after it.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(renderer);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        surfaceView.getHolder().addCallback(new GlSurfaceCallback(this, surfaceView, renderer));
        // Index 0 places the preview beneath the parent's other children.
        parent.addView(container, 0);
        glContainer = container;
        return surfaceView;
    }

    @Override
    public void release() {
        super.release();
        listeners.clear();
    }

    @Override
    public void pause() {
        ((GLSurfaceView) getView()).onPause();
    }

    @Override
    public void resume() {
        ((GLSurfaceView) getView()).onResume();
    }

    @Override
    @NonNull
    public RenderTarget getRenderer() {
        return renderTarget;
    }

    @Override
    public void setRenderer(@NonNull final RenderTarget target) {
        renderTarget = target;
        // The size is applied at once when a surface exists; otherwise onSurfaceChanged sets it
        // later.
        if (hasSurface()) {
            target.setSize(surfaceWidth, surfaceHeight);
        }
        ((GLSurfaceView) getView()).queueEvent(new Runnable() {
            @Override
            public void run() {
                if (frameDrawer != null) {
                    frameDrawer.setPendingProgram(target);
                }
                for (FrameListener listener : listeners) {
                    listener.onRendererReady(target);
                }
            }
        });
    }

    public class GlRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Falls back to a DefaultRenderTarget when none was set before the surface existed.
            if (renderTarget == null) {
                renderTarget = new DefaultRenderTarget();
            }
            frameDrawer = new TextureHolder(renderTarget);
            textureId = frameDrawer.createTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            ((GLSurfaceView)getView()).queueEvent(new Runnable() {
                @Override
                public void run() {
                    for (FrameListener listener : listeners) {
                        listener.onTextureCreated(textureId);
                    }
                }
            });
            // In on-demand mode each new camera frame must request its own render.
            surfaceTexture.setOnFrameAvailableListener(
                    new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            ((GLSurfaceView) getView()).requestRender();
                        }
                    });
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);

            renderTarget.setSize(width, height);

            // The first call reports the surface as available, later ones report a size change.
            if (!initialized) {
                notifySurfaceAvailable(width, height);
                initialized = true;
            } else if (width != surfaceWidth || height != surfaceHeight) {
                notifySurfaceSizeChanged(width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Draws nothing until the surface texture exists and the stream size is known.
            if (surfaceTexture == null || streamWidth <= 0 || streamHeight <= 0) {
                return;
            }

            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
            // Rotates texture coordinates about their centre (0.5, 0.5) by drawRotation degrees.
            if (drawRotation != 0) {
                Matrix.translateM(transformMatrix, 0, 0.5f, 0.5f, 0);
                Matrix.rotateM(transformMatrix, 0, drawRotation, 0.0f, 0.0f, 1.0f);
                Matrix.translateM(transformMatrix, 0, -0.5f, -0.5f, 0);
            }

            // With scaleX 0.75 the shift is 0.125, so texture x runs from 0.125 to 0.875, the
            // centred three quarters.
            if (cropping) {
                float translX = (1 - scaleX) / 2f;
                float translY = (1 - scaleY) / 2f;
                Matrix.translateM(transformMatrix, 0, translX, translY, 0);
                Matrix.scaleM(transformMatrix, 0, scaleX, scaleY, 1);
            }

            // SurfaceTexture timestamps are in nanoseconds, so this passes microseconds.
            frameDrawer.draw(surfaceTexture.getTimestamp() / 1000, textureId, transformMatrix);
            for (FrameListener listener : listeners) {
                listener.onFrame(surfaceTexture, scaleX, scaleY);
            }
        }
    }
}
