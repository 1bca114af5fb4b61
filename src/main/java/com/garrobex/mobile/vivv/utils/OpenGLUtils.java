/*
 * Builds OpenGL ES 2.0 shader programs, reports GL errors and holds colour-filter snippets for
 * fragment shaders. createProgram reads the vertex and fragment sources from assets and may splice
 * one snippet into the fragment template. It then compiles each source with loadShader and links
 * the two, returning 0 on any failure so callers test a single value. Every method issues GLES20
 * calls, so each needs a current GL context on the calling thread.
 */
package com.garrobex.mobile.vivv.utils;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.mobile.vivv.camera.video.shadercam.ShaderUtils;

import java.io.IOException;

public class OpenGLUtils {
    /**
     * Snippets to splice into a fragment template. Each reads and rewrites a vec4 named c that the
     * template must declare, and this first one also needs getGrey to be defined there in order to
     * compile.
     */
    public static final String GRAYSCALE_FRAG = "c = getGrey(c);";
    public static final String AQUA_FRAG = "c = vec4(0.0, c.g, c.b, c.a);";
    /**
     * Each output channel is a weighted sum of the input channels. A white pixel comes out as r =
     * 1.351, g = 1.203 and b = 0.937, with alpha kept.
     */
    public static final String SEPIA_FRAG = "    float r = c.r * 0.393 + c.g * 0.769 + c.b * 0.189;\n" +
            "    float g = c.r * 0.349 + c.g * 0.686 + c.b * 0.168;\n" +
            "    float b = c.r * 0.272 + c.g * 0.534 + c.b * 0.131;\n" +
            "    float a = c.a;\n" +
            "    c = vec4(r, g, b, a);";
    public static final String NEGATIVE_FRAG = "c = vec4(1.0-c.r, 1.0-c.g, 1.0-c.b, c.a);";
    /**
     * Multiplies rgb by 1.3 and keeps alpha, so a channel at 0.5 becomes 0.65.
     */
    public static final String BRIGHT_FRAG = "float brightness = 1.3;\n" +
            "c = vec4(c.r * brightness, c.g * brightness, c.b * brightness, c.a);";
    /**
     * Multiplies rgb by 0.7, so a channel at 0.5 becomes 0.35.
     */
    public static final String DARK_FRAG = "float darkness = 0.7;\n" +
            "c = vec4(c.r * darkness, c.g * darkness, c.b * darkness, c.a);";
    /**
     * Channels above 0.5 are mirrored, so 0.8 becomes 0.2 while 0.3 stays 0.3. No channel ends
     * above 0.5.
     */
    public static final String SOLARIZE_FRAG = "    float r = c.r > 0.5 ? 1.0 - c.r : c.r;\n" +
            "    float g = c.g > 0.5 ? 1.0 - c.g : c.g;\n" +
            "    float b = c.b > 0.5 ? 1.0 - c.b : c.b;\n" +
            "    c = vec4(r, g, b, c.a);";

    /**
     * The clear colour is red when Utils.isDebug() is true and opaque black otherwise.
     */
    public static void setClearColor() {
        if (Utils.isDebug()) {
            GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
        } else {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        }
    }

    public static void checkGlError(String op) {
        int error;
        // glGetError returns one recorded error per call, so the loop drains all of them and
        // leaves none for the next check. Errors are only logged, never thrown.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(Constants.TAG, op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * Returns a shader handle, or 0 if creation or compilation failed. On a compile failure the
     * info log is written and the shader is deleted before returning, so a 0 result leaves nothing
     * to free.
     */
    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(Constants.TAG, "Could not compile shader " + type + ":");
                Log.e(Constants.TAG, GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * The fragment source is read before the vertex source. If either asset read throws
     * IOException, 0 is returned before any GL object has been created.
     */
    public static int createProgram(Context context, String vertexShaderPath, String fragmentShaderPath, String extraFragmentShaderCode) {
        String vertexStr;
        String fragmentStr;
        try {
            fragmentStr = ShaderUtils.getStringFromFileInAssets(context, fragmentShaderPath);
            vertexStr  = ShaderUtils.getStringFromFileInAssets(context, vertexShaderPath);
        } catch (IOException e) {
            Log.e(Constants.TAG, "loadFromShadersFromAssets() failed. " +
                    "Check paths to assets.\n" + e.getMessage());
            return 0;
        }
        if (!TextUtils.isEmpty(extraFragmentShaderCode)) { // the fragment shader is a format template for extra lines
            // String.format places the snippet at the template's format specifier, so any literal
            // percent sign in the template has to be written as %% for this call to succeed.
            fragmentStr = String.format(fragmentStr, extraFragmentShaderCode);
        }

        int vertexShaderHandle = loadShader(GLES20.GL_VERTEX_SHADER, vertexStr);
        int fragmentShaderHandle = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentStr);

        int shaderProgram = 0;

        // Linking is skipped when either shader failed, which leaves shaderProgram at 0. A shader
        // that did compile is still deleted below.
        if (vertexShaderHandle != 0 && fragmentShaderHandle != 0) {
            // creates OpenGL program executables
            shaderProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(shaderProgram, vertexShaderHandle);
            GLES20.glAttachShader(shaderProgram, fragmentShaderHandle);
            GLES20.glLinkProgram(shaderProgram);

            // If the link failed, clean up
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(shaderProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On a link failure the log is printed, the program is deleted and 0 is returned.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                String errorLog = GLES20.glGetProgramInfoLog(shaderProgram);
                Log.e(Constants.TAG, "Error while linking program:\n" + errorLog);
                GLES20.glUseProgram(shaderProgram);
                checkGlError("glUseProgram");
                GLES20.glDeleteProgram(shaderProgram);
                shaderProgram = 0;
            }
        }
        // A shader attached to a program is freed with it; deleting 0 is ignored.
        GLES20.glDeleteShader(vertexShaderHandle);
        GLES20.glDeleteShader(fragmentShaderHandle);
        return shaderProgram;
    }
}
