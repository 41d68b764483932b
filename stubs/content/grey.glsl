// greys the colours as the shader fades in
float grey = dot(currColor.rgb, vec3(0.3, 0.59, 0.11));
currColor.rgb = mix(currColor.rgb, vec3(grey), time);
