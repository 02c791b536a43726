/*
 * Relays a preview surface's lifecycle to a CameraPreview, keeping the preview's shared dispatched
 * flag so only the first size report after creation counts as a new surface.
 */
package app.camera;

import android.view.SurfaceHolder;

class CameraSurfaceCallback implements SurfaceHolder.Callback {
    final CameraPreview view;

    CameraSurfaceCallback(CameraPreview preview) {
        view = preview;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        CameraPreview.LOG.log("callback:", "surfaceChanged",
                "w:", w,
                "h:", h,
                "dispatched:", view.dispatched);
        // Later reports while the flag is set are treated as resizes.
        if (!view.dispatched) {
            view.notifySurfaceAvailable(w, h);
            view.dispatched = true;
        } else {
            view.notifySurfaceSizeChanged(w, h);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraPreview.LOG.log("callback:", "surfaceDestroyed");
        view.notifySurfaceDestroyed();
        // Clearing the flag after notifying makes the next surfaceChanged announce a fresh
        // surface.
        view.dispatched = false;
    }
}
