#version 100
#extension GL_OES_EGL_image_external : require
// Camera frame with accents: when useColorF is 1, every pixel whose hue is not selected in the
// hue tables is drawn grey. hueLut1 covers degrees 0-179 and hueLut2 degrees 180-359.
precision mediump float;

uniform samplerExternalOES camTexture;
uniform float useColorF;
uniform float hueLut1[180];
uniform float hueLut2[180];

varying vec2 vCamTexCoordinate;

vec4 getGrey(vec4 c) {
    float grey = dot(c.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(grey, grey, grey, c.a);
}

// Hue in degrees, 0 up to 360, worked out like Color.colorToHSV; grey gives 0.
float getHue(vec4 c) {
    float maxC = max(c.r, max(c.g, c.b));
    float delta = maxC - min(c.r, min(c.g, c.b));
    float hue = 0.0;
    if (delta > 0.0) {
        if (maxC == c.r) {
            hue = (c.g - c.b) / delta;
        } else if (maxC == c.g) {
            hue = 2.0 + (c.b - c.r) / delta;
        } else {
            hue = 4.0 + (c.r - c.g) / delta;
        }
        hue *= 60.0;
        if (hue < 0.0) {
            hue += 360.0;
        }
    }
    return hue;
}

// Uniform arrays may only be indexed by constants or loop indices here, hence the loop.
float isHueSelected(float hue) {
    int index = int(floor(hue));
    float selected = 0.0;
    for (int i = 0; i < 180; i++) {
        if (i == index) {
            selected = hueLut1[i];
        } else if (i + 180 == index) {
            selected = hueLut2[i];
        }
    }
    return selected;
}

void main() {
    vec4 c = texture2D(camTexture, vCamTexCoordinate);
    // The filter statement goes here (String.format), before the accents.
    %s
    if (useColorF > 0.5 && isHueSelected(getHue(c)) < 0.5) {
        c = getGrey(c);
    }
    gl_FragColor = c;
}
