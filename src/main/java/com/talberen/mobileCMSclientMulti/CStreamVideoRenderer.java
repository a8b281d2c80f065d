package com.talberen.mobileCMSclientMulti;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView renderer that clears to black and draws one Triangle per frame, on the GL thread.
 */
public class CStreamVideoRenderer implements GLSurfaceView.Renderer {

	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Set the background frame color
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		
			// initialize a triangle
		mTriangle = new Triangle();
	}
	
	public void onDrawFrame(GL10 unused) {
		// Redraw background color
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	
		// mTriangle exists because GLSurfaceView calls onSurfaceCreated before any onDrawFrame.
		mTriangle.draw();
	}
	
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	/**
	 * Compiles the source into a new shader of the given type and returns its handle.
	 */
	public static int loadShader(int type, String shaderCode) {

		// create a vertex shader type (GLES20.GL_VERTEX_SHADER)
		// or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
		int shader = GLES20.glCreateShader(type);

		// add the source code to the shader and compile it
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		return shader;
	}	
	
	private Triangle mTriangle;
}
