#version 150

#moj_import <fog.glsl>

uniform sampler2D Sampler0; // water_flow.png, 32 frames
uniform sampler2D Sampler1; // water_still.png, 32 frames
uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform float GameTime;

in float vertexDistance;
in vec4 vertexColor;
in vec4 lightColor;
in vec3 worldPos;
in vec2 texData;
in vec3 waterData;

out vec4 fragColor;

// One frame of a vertical animation strip of 32 frames.
vec4 frame(sampler2D tex, vec2 uv, float frameTicks) {
    float f = mod(floor(GameTime * 24000.0 / frameTicks), 32.0);
    return texture(tex, vec2(fract(uv.x), (fract(uv.y) + f) / 32.0));
}

void main() {
    float depth = (waterData.x + 1.0) * 12.0;
    float shore = (waterData.y + 1.0) * 2.5;
    float code = abs(waterData.z);
    bool surface = waterData.z > 0.0;
    float churn = vertexColor.a;

    vec4 tex;
    if (!surface) {
        // flap wall: flow texture running downwards along the wall
        float u = texData.y > 0.5 ? worldPos.z : worldPos.x;
        tex = frame(Sampler0, vec2(u, -worldPos.y) * 0.5, 1.0);
    } else if (code > 0.93) {
        // no flow: still texture, one tile per block
        tex = frame(Sampler1, worldPos.xz, 2.0);
    } else {
        // flow texture turned so +v points downstream, stretched by the slope's arc length
        float a = round((code - 0.05) / 0.9 * 16.0) * 3.14159265 / 8.0;
        vec2 dir = vec2(cos(a), sin(a));
        vec2 uv = vec2(dot(worldPos.xz, vec2(-dir.y, dir.x)), dot(worldPos.xz, dir) * texData.x);
        tex = frame(Sampler0, uv * 0.5, 1.0);
    }

    float deep = clamp(depth / 8.0, 0.0, 1.0);
    vec3 rgb = tex.rgb * vertexColor.rgb * mix(1.0, 0.7, deep);
    rgb = mix(rgb, vec3(dot(tex.rgb, vec3(0.3333))), churn * 0.5); // churned water whitens
    float alpha = tex.a * mix(0.8, 1.15, deep) + churn * 0.2;
    alpha *= mix(0.6, 1.0, clamp((shore - 1.0) / 2.0, 0.0, 1.0)); // thin out at the banks

    vec4 color = vec4(rgb * lightColor.rgb, clamp(alpha, 0.0, 1.0)) * ColorModulator;
    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
