#version 100
#extension GL_OES_EGL_image_external : require
// Camera frame with accents for GPUs that cannot hold the hue tables: up to three hues, each
// 0 to 1 (degrees / 359) or -1 for an empty slot, with an allowed distance vOffsets as a fraction
// of the hue circle. With any hue set, every pixel whose hue is not close to one is drawn grey.
precision mediump float;

uniform samplerExternalOES camTexture;
uniform float vHues[3];
uniform float vOffsets[3];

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

bool hasHues() {
    return vHues[0] >= 0.0 || vHues[1] >= 0.0 || vHues[2] >= 0.0;
}

// The distance wraps around the hue circle, so 0.98 and 0.01 are 0.03 apart.
float isHueSelected(float hue) {
    float selected = 0.0;
    for (int i = 0; i < 3; i++) {
        float distance = abs(hue - vHues[i]);
        if (vHues[i] >= 0.0 && min(distance, 1.0 - distance) < vOffsets[i]) {
            selected = 1.0;
        }
    }
    return selected;
}

void main() {
    vec4 c = texture2D(camTexture, vCamTexCoordinate);
    if (hasHues() && isHueSelected(getHue(c) / 359.0) < 0.5) {
        c = getGrey(c);
    }
    gl_FragColor = c;
}
