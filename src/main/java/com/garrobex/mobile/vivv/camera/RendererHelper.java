/*
 * Renders the camera preview through OpenGL ES 2.0 and highlights chosen colors. A SurfaceTexture
 * fed by the camera writes into one external OES texture. Each draw() picks a shader program for
 * the current CameraFilter, uploads the texture transform, orientation and color-match uniforms,
 * and draws a full-screen quad made of two triangles. addColors turns samples into either two
 * 180-entry hue tables or three hue/offset slots, depending on which fragment shader built in
 * setupShaders. captureBitmap, sendSample and setScale only set flags, and the next draw() serves
 * them, reading pixels back and reporting them to CameraListener.
 */
package com.garrobex.mobile.vivv.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.garrobex.mobile.vivv.camera.video.shadercam.ShaderUtils;
import com.garrobex.mobile.vivv.utils.OpenGLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;

public class RendererHelper {

    private static final String TAG = "vivv-test";

    private static final String DEFAULT_FRAGMENT_SHADER = "camera.frag.glsl";

    private static final String NVIDIA_FRAGMENT_SHADER = "camera.nvidia.frag.glsl";

    private static final String DEFAULT_VERTEX_SHADER = "camera.vert.glsl";

    protected String defaultFragShaderCode;
    protected String nvidiaFragShaderCode;

    protected String vertexShaderCode;

    private CameraFilter filter;

    private float useColorF;

    private ShortBuffer drawListBuffer;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    private int screenWidth;
    private int screenHeight;

    private int maxWidth;
    private int maxHeight;

    private Context context;

    private int defaultProgram;
    private int negativeProgram;
    private int brightProgram;
    private int darkProgram;
    private int sepiaProgram;
    private int solarizedProgram;
    private int monoProgram;
    private int aquaProgram;

    private SurfaceTexture previewSurfaceTexture;
    private CameraListener cameraListener;
    private boolean isSelfieMode;
    private int x;
    private int y;
    private boolean isSelectingPixel;
    private boolean captureBitmap;
    private int sampleSize;
    private int sampleSizeScaled;
    private boolean isProcessingSample;

    /**
     * Two triangles (0,1,2) and (1,3,2) that together cover the quad given by squareCoords, drawn
     * with glDrawElements.
     */
    private static short drawOrder[] = { 0, 1, 2, 1, 3, 2 };

    private static float squareSize = 1.0f;
    /**
     * Full clip-space quad from -1 to 1 on both axes, two floats per vertex.
     */
    private static float squareCoords[] = { -squareSize, squareSize,       // top left
            squareSize, squareSize,         // top right
            -squareSize, -squareSize,        // bot left
            squareSize, -squareSize };      // bot right

    /**
     * Texture coordinates, one pair per squareCoords vertex in the same order.
     */
    private float textureCoords[] = { 0.0f, 1.0f,       // 0 top left
            1.0f, 1.0f,       // 1 top right
            0.0f, 0.0f,       // 2 bottom left
            1.0f, 0.0f };     // 3 bottom right

    private int textureIds[] = new int[1];

    private static final int MAX_HUES = 360;
    private static final int MAX_HUES_HALF = MAX_HUES / 2;

    /**
     * The 360 whole-degree hues are split across two tables of 180 floats each; entry h is 1.0
     * when hue h (h + 180 for hueLut2) matches a sample, otherwise 0.0.
     */
    private final float[] hueLut1 = new float[MAX_HUES_HALF];
    private final float[] hueLut2 = new float[MAX_HUES_HALF];

    private boolean updateScale;
    private float scaleFactor = 1.0f;

    private float[] orientationMatrix = new float[16];

    private boolean rotate;
    private int viewPortWidth;
    private int viewPortHeight;

    /**
     * Scratch array for Color.colorToHSV in addColorsDefault; being static, it is shared by every
     * instance.
     */
    private static float[] hsv = new float[3];

    /**
     * Samples last passed to addColors, replayed by initGLComponents after the GL objects are
     * rebuilt.
     */
    private List<Sample> lastSamples;

    /**
     * Used only with the fallback shader: up to three sample hues scaled to about 0..1, with -1
     * marking an empty slot.
     */
    private float vHues[] = new float[3];

    /**
     * Per-slot tolerance, copied from Sample.getOffset, or 0.05 for an empty slot.
     */
    private float vOffsets[] = new float[3];

    private boolean isNvidiaFragShader;

    /**
     * Direct, native-order copy of either hueLut1 or vHues (fragBuffer2 likewise of hueLut2 or
     * vOffsets), handed to glUniform1fv; allocated once and refilled on each addColors.
     */
    private FloatBuffer fragBuffer1;

    private FloatBuffer fragBuffer2;

    /**
     * Filled by SurfaceTexture.getTransformMatrix on every updatePreviewTexture and sent to the
     * shader as camTextureTransform.
     */
    private float[] cameraTransformMatrix = new float[16];

    public RendererHelper(Context context, int sampleSize, CameraListener cameraListener, boolean rotate) {
        this.rotate = rotate;
        this.context = context;
        this.sampleSize = sampleSize;
        // Pixels read around a touch point form a square 30% of sampleSize per side, e.g. 100
        // gives 30; that square is later enlarged back to sampleSize.
        this.sampleSizeScaled = (int) (sampleSize * 0.3f);
        this.cameraListener = cameraListener;
        // An IOException is only logged, leaving the shader strings null; setupShaders loads its
        // shaders by file name through OpenGLUtils.
        try {
            defaultFragShaderCode = ShaderUtils.getStringFromFileInAssets(context, DEFAULT_FRAGMENT_SHADER);
            nvidiaFragShaderCode = ShaderUtils.getStringFromFileInAssets(context, NVIDIA_FRAGMENT_SHADER);
            vertexShaderCode = ShaderUtils.getStringFromFileInAssets(context, DEFAULT_VERTEX_SHADER);
        } catch (IOException e) {
            Log.e(TAG, "loadFromShadersFromAssets() failed. Check paths to assets.\n" + e.getMessage());
        }
    }

    /**
     * Builds the quad buffers, the camera texture and the shader programs in that order, so it
     * must run with the GL context current.
     */
    public synchronized void initGLComponents(SurfaceTexture.OnFrameAvailableListener frameAvailableListener){
        setupVertexBuffer();
        setupTextures();
        setupCameraTexture(frameAvailableListener);
        setupShaders();
        // setupShaders must run first, because it decides whether addColors fills the hue LUT or
        // the three-slot arrays. Re-applying lastSamples restores the highlight after the GL
        // components are rebuilt. Both are synchronized, as the UI thread may push samples while
        // the render thread runs this.
        addColors(lastSamples);
    }

    protected void setupTextures() {
        // Four bytes per float in a direct buffer with native byte order, because GL reads this
        // memory directly.
        ByteBuffer texturebb = ByteBuffer.allocateDirect(textureCoords.length * 4);
        texturebb.order(ByteOrder.nativeOrder());
        textureBuffer = texturebb.asFloatBuffer();
        textureBuffer.put(textureCoords);
        textureBuffer.position(0);

        // Only one texture id is needed: the camera's external texture.
        GLES20.glGenTextures(1, textureIds, 0);
        checkGlError("Texture generate");
    }

    protected void setupCameraTexture(SurfaceTexture.OnFrameAvailableListener frameAvailableListener) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        checkGlError("Texture bind");

        // The SurfaceTexture streams camera frames into textureIds[0] and tells the listener when
        // a new frame is ready; updatePreviewTexture must then latch it on the GL thread.
        previewSurfaceTexture = new SurfaceTexture(textureIds[0]);
        previewSurfaceTexture.setOnFrameAvailableListener(frameAvailableListener);
    }

    /**
     * Maps a filter key to a program built in setupShaders; a null filter or an unknown key gives
     * the default program. A result of 0 means that program failed to build, and draw then renders
     * nothing.
     */
    public int getProgram(CameraFilter filter) {
        int result = 0;
        if (filter == null){
            result = defaultProgram;
        } else {
            switch (filter.getFilterKey()) {
                case CameraFilter.FILTER_KEY_AQUA:
                    result = aquaProgram;
                    break;
                case CameraFilter.FILTER_KEY_GRAYSCALE:
                    result = monoProgram;
                    break;
                case CameraFilter.FILTER_KEY_NEGATIVE:
                    result = negativeProgram;
                    break;
                case CameraFilter.FILTER_KEY_SEPIA:
                    result = sepiaProgram;
                    break;
                case CameraFilter.FILTER_KEY_SOLARIZE:
                    result = solarizedProgram;
                    break;
                case CameraFilter.FILTER_KEY_DARK:
                    result = darkProgram;
                    break;
                case CameraFilter.FILTER_KEY_BRIGHT:
                    result = brightProgram;
                    break;
                default:
                    result =  defaultProgram;
            }
        }
        return result;
    }

    protected void setupShaders() {
        // createProgram returns 0 when a program cannot be built. Here that triggers the fallback
        // shader pair, which also switches addColors and draw to the three-slot uniforms.
        defaultProgram = OpenGLUtils.createProgram(context, DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER, null);
        String filterFragShaderFile = "camera.frag.filter.glsl";
        if (defaultProgram == 0){
            isNvidiaFragShader = true;
            defaultProgram = OpenGLUtils.createProgram(context, DEFAULT_VERTEX_SHADER, NVIDIA_FRAGMENT_SHADER, null);
            filterFragShaderFile = "camera.nvidia.filter.frag.glsl";
        }
        // Every filter program shares one vertex shader and one filter fragment file and differs
        // only by the filter constant passed last.
        aquaProgram = OpenGLUtils.createProgram(context, DEFAULT_VERTEX_SHADER, filterFragShaderFile,
                OpenGLUtils.AQUA_FRAG);
        monoProgram = OpenGLUtils.createProgram(context, DEFAULT_VERTEX_SHADER, filterFragShaderFile,
                OpenGLUtils.GRAYSCALE_FRAG);
        negativeProgram = OpenGLUtils.createProgram(context, DEFAULT_VERTEX_SHADER, filterFragShaderFile,
                OpenGLUtils.NEGATIVE_FRAG);
        sepiaProgram = OpenGLUtils.createProgram(context, DEFAULT_VERTEX_SHADER, filterFragShaderFile,
                OpenGLUtils.SEPIA_FRAG);
        solarizedProgram = OpenGLUtils.createProgram(context, DEFAULT_VERTEX_SHADER, filterFragShaderFile,
                OpenGLUtils.SOLARIZE_FRAG);
        brightProgram = OpenGLUtils.createProgram(context, DEFAULT_VERTEX_SHADER, filterFragShaderFile,
                OpenGLUtils.BRIGHT_FRAG);
        darkProgram = OpenGLUtils.createProgram(context, DEFAULT_VERTEX_SHADER, filterFragShaderFile,
                OpenGLUtils.DARK_FRAG);
    }

    protected void deinitGLComponents() {
        // The texture and the programs are deleted below in any case, so this must run with the GL
        // context still current.
        if (previewSurfaceTexture != null) {
            previewSurfaceTexture.release();
            previewSurfaceTexture.setOnFrameAvailableListener(null);
        }
        GLES20.glDeleteTextures(1, textureIds, 0);
        filter = null;
        GLES20.glDeleteProgram(defaultProgram);
        GLES20.glDeleteProgram(aquaProgram);
        GLES20.glDeleteProgram(monoProgram);
        GLES20.glDeleteProgram(negativeProgram);
        GLES20.glDeleteProgram(sepiaProgram);
        GLES20.glDeleteProgram(solarizedProgram);
        GLES20.glDeleteProgram(brightProgram);
        GLES20.glDeleteProgram(darkProgram);
        // Only defaultProgram is reset; the other handles keep their deleted ids until
        // setupShaders runs again.
        defaultProgram = 0;
    }

    /**
     * Latches the newest camera frame into the external texture and refreshes its transform; call
     * it on the GL thread before draw.
     */
    protected void updatePreviewTexture() {
        previewSurfaceTexture.updateTexImage();
        previewSurfaceTexture.getTransformMatrix(cameraTransformMatrix);
    }

    public SurfaceTexture getPreviewSurfaceTexture() {
        return previewSurfaceTexture;
    }

    private void setupVertexBuffer() {
        ByteBuffer dlb = ByteBuffer.allocateDirect(RendererHelper.drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(RendererHelper.drawOrder);
        drawListBuffer.position(0);

        ByteBuffer bb = ByteBuffer.allocateDirect(squareCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        vertexBuffer.position(0);
    }

    /**
     * Shares its lock with initGLComponents. A null or empty list clears every match.
     */
    public synchronized void addColors(List<Sample> samples) {
        if (isNvidiaFragShader) {
            addColorsNvidia(samples);
        } else {
            addColorsDefault(samples);
        }
        lastSamples = samples;
    }

    /**
     * The default shader path accepts any number of samples, folded into the hue tables; the
     * fallback path keeps only the first three.
     */
    public boolean isUnlimitedColorsSupported() {
        return !isNvidiaFragShader;
    }

    private void addColorsDefault(List<Sample> samples) {
        // useColorF tells the shader whether matching applies: 0.0 with no samples, 1.0 otherwise.
        useColorF = samples == null || samples.isEmpty() ? 0.0f : 1.0f;
        // For each whole degree, samples are tested until one matches; with n samples this is up
        // to 360 × n HSV conversions per call.
        for (int currentHue = 0; currentHue < MAX_HUES; currentHue++) {

            boolean isValid = false;

            if (samples != null) {
                for (Sample sample : samples) {
                    Color.colorToHSV(sample.getColor(), hsv);

                    // The offset is a fraction of the hue circle: 0.05 × 360 gives a window of 18
                    // degrees on each side, compared strictly.
                    isValid = isInRange(currentHue, hsv[0], sample.getOffset() * MAX_HUES);
                    if (isValid) {
                        break;
                    }
                }
            }

            // Degrees 0-179 go to hueLut1, and 180-359 go to hueLut2 at index hue - 180; e.g. hue
            // 200 lands at hueLut2[20].
            if (currentHue < MAX_HUES_HALF) {
                hueLut1[currentHue] = (isValid ? 1.0f : 0.0f);
            } else {
                hueLut2[currentHue - MAX_HUES_HALF] = (isValid ? 1.0f : 0.0f);
            }
        }

        // Buffers are created on first use and then reused; clear, put and position(0) rewind them
        // so glUniform1fv reads from the start.
        if (fragBuffer1 == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(hueLut1.length * 4);
            bb.order(ByteOrder.nativeOrder());
            fragBuffer1 = bb.asFloatBuffer();
        }

        fragBuffer1.clear();
        fragBuffer1.put(hueLut1);
        fragBuffer1.position(0);

        if (fragBuffer2 == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(hueLut2.length * 4);
            bb.order(ByteOrder.nativeOrder());
            fragBuffer2 = bb.asFloatBuffer();
        }

        fragBuffer2.clear();
        fragBuffer2.put(hueLut2);
        fragBuffer2.position(0);
    }

    private void addColorsNvidia(List<Sample> samples) {
        float[] hsv = new float[3];
        for (int i = 0; i < 3; i++) {
            if (samples != null && i < samples.size()) {
                Sample sample = samples.get(i);
                Color.colorToHSV(sample.getColor(), hsv);
                // colorToHSV gives a hue from 0 up to 360; dividing by 359 maps it to about 0..1,
                // e.g. 180 becomes about 0.501.
                vHues[i] = hsv[0] / 359.0f;
                vOffsets[i] = sample.getOffset();
            } else {
                // Slots without a sample get hue -1, which no real hue reaches, and a default
                // tolerance of 0.05.
                vOffsets[i] = 0.05f;
                vHues[i] = -1.0f;
            }
        }

        if (fragBuffer1 == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(vHues.length * 4);
            bb.order(ByteOrder.nativeOrder());
            fragBuffer1 = bb.asFloatBuffer();
        }

        fragBuffer1.clear();
        fragBuffer1.put(vHues);
        fragBuffer1.position(0);

        if (fragBuffer2 == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(vOffsets.length * 4);
            bb.order(ByteOrder.nativeOrder());
            fragBuffer2 = bb.asFloatBuffer();
        }

        fragBuffer2.clear();
        fragBuffer2.put(vOffsets);
        fragBuffer2.position(0);
    }

    /**
     * Only records the factor; the next draw reapplies the viewport with it.
     */
    public void setScale(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        updateScale = true;
    }

    /**
     * Distance test on the hue circle. With hue1 355, hue2 5 and vOffset 18, the direct distance
     * 350 fails, then 360 - 355 + 5 = 10 < 18 matches.
     */
    private static boolean isInRange(float hue1, float hue2, float vOffset) {
        boolean isInRange;
        isInRange = Math.abs(hue1 - hue2) < vOffset;
        // hues wrap around at MAX_HUES, so also check the distance across the wrap point
        if (!isInRange) {
            if (hue1 > hue2) {
                isInRange = MAX_HUES - hue1 + hue2 < vOffset;
            } else {
                isInRange = MAX_HUES + hue1 - hue2 < vOffset;
            }
        }
        return isInRange;
    }

    public void setFilter(CameraFilter filter) {
        this.filter = filter;
    }

    /**
     * Draws one frame with the current filter, then serves at most one pending request, where a
     * capture takes priority over a pixel sample.
     */
    public void draw() {
        OpenGLUtils.setClearColor();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // A pending scale change is applied here, so glViewport runs on the thread that draws.
        if (updateScale) {
            updateScale = false;
            setViewport(viewPortWidth, viewPortHeight);
        }

        int program = getProgram(filter);

        if (program != 0) {
            GLES20.glUseProgram(program);

            // Locations are looked up by name every frame because the program changes with the
            // filter.
            int textureParamHandle = GLES20.glGetUniformLocation(program, "camTexture");
            int textureTransformHandle = GLES20.glGetUniformLocation(program, "camTextureTransform");
            int positionHandle = GLES20.glGetAttribLocation(program, "position");

            GLES20.glEnableVertexAttribArray(positionHandle);
            // Two floats per vertex with an 8-byte stride, reading squareCoords from vertexBuffer.
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
            // The sampler reads texture unit 0, where the camera texture was just bound.
            GLES20.glUniform1i(textureParamHandle, 0);
            GLES20.glUniformMatrix4fv(textureTransformHandle, 1, false, cameraTransformMatrix, 0);

            int uOrientationM = GLES20.glGetUniformLocation(program, "uOrientationM");
            GLES20.glUniformMatrix4fv(uOrientationM, 1, false, orientationMatrix, 0);

            int useColorHandle = GLES20.glGetUniformLocation(program, "useColorF");
            GLES20.glUniform1f(useColorHandle, useColorF);

            // Uniform names and sizes must match the fragment shader chosen in setupShaders:
            // three-slot arrays for the fallback, two 180-float tables otherwise.
            if (isNvidiaFragShader) {
                int vHuesHandle = GLES20.glGetUniformLocation(program, "vHues");
                GLES20.glUniform1fv(vHuesHandle, vHues.length, fragBuffer1);

                int vOffsetsHandle = GLES20.glGetUniformLocation(program, "vOffsets");
                GLES20.glUniform1fv(vOffsetsHandle, vOffsets.length, fragBuffer2);
            } else {
                int hueLutHandle1 = GLES20.glGetUniformLocation(program, "hueLut1");
                GLES20.glUniform1fv(hueLutHandle1, hueLut1.length, fragBuffer1);

                int hueLutHandle2 = GLES20.glGetUniformLocation(program, "hueLut2");
                GLES20.glUniform1fv(hueLutHandle2, hueLut2.length, fragBuffer2);
            }

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
            GLES20.glDisableVertexAttribArray(positionHandle);

            // Reads the just-drawn framebuffer at the size from setPictureSize; the flag is
            // cleared first so one request yields one picture.
            if (captureBitmap) {
                captureBitmap = false;
                cameraListener.onPictureReceived(createBitmapFromGLSurface(0, 0, screenWidth, screenHeight, isSelfieMode));
            } else if (isSelectingPixel && !isProcessingSample) {
                isProcessingSample = true;
                sendSample(screenHeight);
                isProcessingSample = false;
            }
        }
    }

    public void setIsSelfieMode(boolean value) {
        isSelfieMode = value;
    }

    public void setPictureSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public void setViewport(int viewportWidth, int viewportHeight) {
        setViewport(viewportWidth, viewportHeight, scaleFactor);
    }

    /**
     * Sizes the viewport by scaleFactor, capped by the GL maximum viewport size, and keeps it
     * centered.
     */
    private void setViewport(int viewportWidth, int viewportHeight, float scaleFactor) {
        // get max sizes
        setMaxSizes();

        viewPortWidth = viewportWidth;
        viewPortHeight = viewportHeight;

        // With rotate set, the orientation matrix turns the image 90 degrees about the Z axis;
        // otherwise it is the identity.
        float rotateAngle = rotate ? 90.0f : 0.0f;
        Matrix.setRotateM(orientationMatrix, 0, rotateAngle, 0.0f, 0.0f, 1.0f);

        float scale = 1.0f;
        if (maxWidth > 0 && maxHeight > 0) {
            // Both divisions are between ints. With maxima 4096 × 4096 and a 1080 × 1920 viewport,
            // 4096 / 1920 = 2 and 4096 / 1080 = 3, so a scaleFactor of 2.5 is capped to 2.
            scale = Math.min(scaleFactor, maxHeight / viewPortHeight);
            scale = Math.min(scale, maxWidth / viewPortWidth);
        }

        // The extra pixels are split evenly to keep the enlarged viewport centered: 1080 × 1920 at
        // scale 1.5 adds 540 and 960, giving origin (-270, -480) and size 1620 × 2880.
        int addedWidth = (int) (viewPortWidth * scale) - viewPortWidth;
        int addedHeight = (int) (viewPortHeight * scale) - viewPortHeight;

        int positionX = addedWidth == 0 ? 0 : -addedWidth / 2;
        int positionY = addedHeight == 0 ? 0 : -addedHeight / 2;
        GLES20.glViewport(positionX, positionY, viewPortWidth + addedWidth, viewPortHeight + addedHeight);
    }

    private void setMaxSizes() {
        int[] wh = new int[2];
        GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, wh, 0);
        maxWidth = wh[0];
        maxHeight = wh[1];
    }

    /**
     * Reads a small square around the touch point (x, y) and passes it, enlarged to sampleSize,
     * with its center color to CameraListener.
     */
    private void sendSample(int height) {
        int bitmapBuffer[] = new int[sampleSizeScaled * sampleSizeScaled];
        int bitmapSource[] = new int[sampleSizeScaled * sampleSizeScaled];
        IntBuffer ib = IntBuffer.wrap(bitmapBuffer);
        ib.position(0);

        int centerColor = 0;
        int midIndex = sampleSizeScaled / 2;

        try {
            int midIndexChanged = midIndex - 1;
            // Touch y counts from the top while glReadPixels counts from the bottom; e.g. height
            // 1920, y 100 and a 30-pixel square give a bottom row of 1919 - 100 - 15 = 1804.
            int yCorrect = height - 1 - y - sampleSizeScaled / 2;
            GLES20.glReadPixels(x - (sampleSizeScaled / 2), yCorrect, sampleSizeScaled, sampleSizeScaled, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
            for (int i = 0; i < sampleSizeScaled; i++) {
                int firstOffset = i * sampleSizeScaled;
                // Rows are written in reverse order so the bitmap runs top-down.
                int secondOffset = (sampleSizeScaled - i - 1) * sampleSizeScaled;
                for (int j = 0; j < sampleSizeScaled; j++) {
                    int color = bitmapBuffer[firstOffset + j];
                    // Swaps the bytes at bits 0-7 and 16-23 while keeping alpha and green, turning
                    // the read RGBA order into the ARGB layout Bitmap expects.
                    int blue = (color >> 16) & 0xff;
                    int red = (color << 16) & 0xff0000;
                    color = (color & ~0xff00ff) | red | blue;
                    bitmapSource[secondOffset + j] = color;

                    // The center color is taken at row and column midIndex - 1 of the buffer as
                    // read, after the byte swap.
                    if (i == midIndexChanged && j == midIndexChanged) {
                        centerColor = color;
                    }
                }
            }
        } catch (GLException e) {
            e.printStackTrace();
        }

        Bitmap tempSample = Bitmap.createBitmap(bitmapSource, sampleSizeScaled, sampleSizeScaled, Bitmap.Config.ARGB_8888);
        // With filtering off, scaling picks nearest pixels, so each read pixel becomes a solid
        // block.
        Bitmap sample = Bitmap.createScaledBitmap(tempSample, sampleSize, sampleSize, false);
        cameraListener.onSampleReceived(x, y, sample, centerColor);

        // createScaledBitmap can return its source when the size is unchanged, so the source is
        // recycled only when a new bitmap was made.
        if (tempSample != null && !tempSample.equals(sample)) {
            tempSample.recycle();
        }
    }

    /**
     * Reads a w × h region as an ARGB_8888 bitmap, flipping rows to top-down and, when reverse is
     * set, mirroring each row for selfie mode; returns null on GLException.
     */
    private Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, boolean reverse) throws OutOfMemoryError {

        // Two full-size int arrays are allocated per call, 8 bytes per pixel in total, which can
        // throw OutOfMemoryError for large sizes.
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];

        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        try {
            GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
            for (int i = 0; i < h; i++) {
                int ioffset = i * w;
                int io = (h - i - 1) * w;
                for (int j = 0; j < w; j++) {
                    int color = bitmapBuffer[ioffset + j];
                    int blue = (color >> 16) & 0xff;
                    int red = (color << 16) & 0xff0000;
                    color = (color & ~0xff00ff) | red | blue;

                    if (reverse) {
                        // Mirrors column j to w - 1 - j.
                        bitmapSource[io + (w - 1 - j)] = color;
                    } else {
                        bitmapSource[io + j] = color;
                    }

                }
            }
        } catch (GLException e) {
            e.printStackTrace();
            return null;
        }

        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Only sets a flag; the picture is made by the next draw that has a usable program.
     */
    public void captureBitmap() {
        captureBitmap = true;
    }

    /**
     * Notifies the listener only while a selection is active, so repeated calls report once.
     */
    public void finishSelectingPixel() {
        if (isSelectingPixel) {
            isSelectingPixel = false;
            cameraListener.finishSelectingPixel();
        }
    }

    /**
     * Stores the touch point in screen coordinates with y from the top and starts per-frame
     * sampling in draw.
     */
    public void sendSample(int x, int y) {
        this.x = x;
        this.y = y;
        isSelectingPixel = true;
    }

    public void checkGlError(String op) {
        int error;
        // Drains every queued GL error, since glGetError returns one at a time.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }
}
