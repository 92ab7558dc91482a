/*
 * Forwards GLSurfaceView renderer callbacks from the GL thread: frame and size changes go to the
 * owning GameView, and each new surface has the native app restore its GL context.
 */
package com.telrobex.app;

import android.opengl.GLSurfaceView;

import com.telrobex.JniApp;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
    
    private GameView view;
    
    public GameRenderer(GameView view) {
        this.view = view;
    }
    
    @Override
    public void onDrawFrame(GL10 glUnused) {
        view.onDrawFrame(glUnused);
    }
    
    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        view.onSurfaceChanged(glUnused, width, height);
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        JniApp.log("GameRenderer.onSurfaceCreated");
        // Runs on every surface creation, not just the first.
        JniApp.restoreGlContext();
    }
}
