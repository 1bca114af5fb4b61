#version 100
// Full-screen quad. The texture coordinate comes from the position, the camera's transform maps
// it into the frame, and uOrientationM turns the quad when the preview must be rotated.
attribute vec2 position;

uniform mat4 camTextureTransform;
uniform mat4 uOrientationM;

varying vec2 vCamTexCoordinate;

void main() {
    vec2 texCoordinate = position * 0.5 + 0.5;
    vCamTexCoordinate = (camTextureTransform * vec4(texCoordinate, 0.0, 1.0)).xy;
    gl_Position = uOrientationM * vec4(position, 0.0, 1.0);
}
