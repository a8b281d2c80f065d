/*
 * Compiles and links an OpenGL ES 2.0 program that draws geometry textured from Y, U and V planes
 * and outputs RGB colour. The shaders come from CStreamVideoRenderer.loadShader, so a GL context
 * must be current on the constructing thread.
 */
package com.talberen.mobileCMSclientMulti;

import android.opengl.GLES20;

class VideoView {
    // passes each vertex's position and texture coordinate on to the fragment shader
    private final String vertexShaderCode=
            "attribute vec4 position;"
         + "attribute vec2 texcoord;"
         + "varying highp vec2 _texcoord;"

         + "void main() {"
         + "gl_Position = position;"
         + "_texcoord = texcoord;"
         + "}";

    // converts the Y, U and V planes into RGB
    private final String fragmentShaderCode=
            "uniform sampler2D sampler0;"
         + "uniform sampler2D sampler1;"
         + "uniform sampler2D sampler2;"
         + "varying highp vec2 _texcoord;"

         + "void main() {"
         + "highp float y = texture2D(sampler0, _texcoord).r;"
         + "highp float u = texture2D(sampler1, _texcoord).r;"
         + "highp float v = texture2D(sampler2, _texcoord).r;"
         + "y = 1.1643 * (y - 0.0625);"
         + "u = u - 0.5;"
         + "v = v - 0.5;"
    +"highp float r = y + 1.5958 * v;"
    + "highp float g = y - 0.39173 * u - 0.81290 * v;"
    + "highp float b = y + 2.017 * u;"
    + "gl_FragColor = vec4(r, g, b, 1.0);"
    + "}";

    /**
     * Name returned by glCreateProgram, with the two shaders attached and linked.
     */
    private final int mProgram;

    /**
     * The fragment shader reads only the red channel of sampler0, sampler1 and sampler2, so each
     * plane goes into its sampler as a one-channel texture.
     */
    public VideoView() {

      int  vertexShader = CStreamVideoRenderer.loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
      int  fragmentShader = CStreamVideoRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        // Linking joins the vertex shader's _texcoord output to the fragment shader's input of the
        // same name.
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);

    }
}
