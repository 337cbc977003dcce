#version 150

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out float vertexDistance;
out vec4 vertexColor;
out vec4 lightColor;
out vec3 worldPos;
out vec2 texData;
out vec3 waterData;

void main() {
    vec4 viewPos = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * viewPos;
    vertexDistance = length(viewPos.xyz);
    vertexColor = Color;  // rgb = biome water tint, a = churn
    lightColor = texture(Sampler2, clamp(vec2(UV2) / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
    worldPos = Position;  // vertices are in world coordinates
    texData = UV0;        // x = arc (stretch along flow), y = run axis of a flap wall
    waterData = Normal;   // x = depth / 12 - 1, y = shore / 2.5 - 1, z = signed flow code
}
