package app.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import androidx.annotation.NonNull;

import app.base.GlConstants;

import app.filter.RenderTarget;

import app.glutils.GlUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * A Holder to hold render program and texture for drawing
 *
 */
public class TextureHolder {

    static {
        // Reads GlConstants so that it is initialized together with this class.
        int value = GlConstants.VALUE;
    }

    /**
     * OpenGL Shader Program for the texture
     */
    private RenderTarget program, pendingProgram;

    /**
     * Linked program handle, or -1 when there is none
     */
    private int programId = -1;

    /**
     * createTexture sets parameters on GL_TEXTURE_EXTERNAL_OES directly, so changing this target
     * also needs those calls changed.
     */
    private int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    private int textureUnit = GLES20.GL_TEXTURE0;

    /**
     * Create a holder for render program & texture
     */
    public TextureHolder(@NonNull RenderTarget program) {
        this.program = program;
        createProgram();
    }

    /**
     * Create render program
     */
    private void createProgram() {
        // The linked id is passed to the RenderTarget so it can look up its own handles in
        // onCreate.
        programId = GlUtils.createProgram(program.getVertexShader(), program.getFragmentShader());

        program.onCreate(programId);
    }

    /**
     * Create & bind a new texture
     */
    public int createTexture() {
        int [] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtils.checkGlError("glGenTextures");

        int textureId = textures[0];
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(textureTarget, textureId);
        GlUtils.checkGlError("glBindTexture " + textureId);

        // External OES textures permit only CLAMP_TO_EDGE wrapping. Minification uses nearest and
        // magnification uses linear.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        GlUtils.checkGlError("glTexParameter");

        return textureId;
    }

    /**
     * Render pixels with the given textureId.
     */
    public void draw(long timestampNs, int textureId, float[] matrix) {
        // The program swap is deferred to draw so that create and delete happen where GL calls are
        // made. The old program is destroyed before the new one is built.
        if (pendingProgram != null) {
            // After release the id is -1, so the old program is not destroyed a second time.
            if (programId != -1) {
                program.onDestroy();

                GLES20.glDeleteProgram(programId);
                programId = -1;
            }
            program = pendingProgram;
            pendingProgram = null;

            createProgram();
        }

        GlUtils.checkGlError("draw start");

        // Use our shader program.
        GLES20.glUseProgram(programId);
        GlUtils.checkGlError("glUseProgram");

        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(textureTarget, textureId);

        program.draw(timestampNs, matrix);

        // Texture and program are unbound after each frame so the GL state does not carry into
        // other drawing.
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Release
     */
    public void release() {
        // Resetting to -1 makes a second call a no-op.
        if (programId != -1) {
            program.onDestroy();

            GLES20.glDeleteProgram(programId);
            programId = -1;
        }
    }

    /**
     * Set pending program.. it will be applied at the start of draw
     */
    public void setPendingProgram(@NonNull RenderTarget program) {
        // Only the last program set before the next draw is created. Earlier pending ones are
        // never compiled.
        pendingProgram = program;
    }
}
