/*
 * Frees the GL camera view's texture resources when its surface goes away; creation and resizing
 * are handled by the renderer, so those callbacks are empty.
 */
package app.camera;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

class GlSurfaceCallback implements SurfaceHolder.Callback {
    final GlCameraView owner;
    final GLSurfaceView glView;
    final GlCameraView.GlRenderer renderer;

    GlSurfaceCallback(GlCameraView cv, GLSurfaceView glv, GlCameraView.GlRenderer glr) {
        owner = cv;
        glView = glv;
        renderer = glr;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The texture and drawer belong to the GL context, so their teardown is queued onto the GL
        // thread, while the owner is notified at once.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (owner.surfaceTexture != null) {
                    owner.surfaceTexture.setOnFrameAvailableListener(null);
                    owner.surfaceTexture.release();
                    owner.surfaceTexture = null;
                }
                owner.textureId = 0;
                if (owner.frameDrawer != null) {
                    owner.frameDrawer.release();
                    owner.frameDrawer = null;
                }
            }
        });
        owner.notifySurfaceDestroyed();
        // The renderer's next onSurfaceChanged then reports an available surface again.
        owner.initialized = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }
}
