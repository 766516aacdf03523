// Stand-in for GPUImage's GPUImageColorBlendFilter: the colour blend mode, on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageColorBlendFilter extends GPUImageTwoInputFilter {
    @Override
    int blend(int base, int overlay) {
        float[] color = {Color.red(overlay) / 255f, Color.green(overlay) / 255f, Color.blue(overlay) / 255f};
        float lum = lum(Color.red(base) / 255f, Color.green(base) / 255f, Color.blue(base) / 255f);
        // Sets the overlay colour to the base's luminosity, then clips it back into range.
        float shift = lum - lum(color[0], color[1], color[2]);
        for (int k = 0; k < 3; k++) {
            color[k] += shift;
        }
        float min = Math.min(Math.min(color[0], color[1]), color[2]);
        float max = Math.max(Math.max(color[0], color[1]), color[2]);
        for (int k = 0; k < 3; k++) {
            if (min < 0f) {
                color[k] = lum + (color[k] - lum) * lum / (lum - min);
            }
            if (max > 1f) {
                color[k] = lum + (color[k] - lum) * (1f - lum) / (max - lum);
            }
        }
        // The overlay's alpha mixes the blended colour over the base; the base keeps its alpha.
        float alpha = Color.alpha(overlay) / 255f;
        return Color.argb(Color.alpha(base),
                mix(Color.red(base), color[0], alpha),
                mix(Color.green(base), color[1], alpha),
                mix(Color.blue(base), color[2], alpha));
    }

    private static float lum(float r, float g, float b) {
        return 0.3f * r + 0.59f * g + 0.11f * b;
    }

    private static int mix(int base, float blended, float alpha) {
        return Math.round(base * (1f - alpha) + Math.max(0f, Math.min(1f, blended)) * 255f * alpha);
    }
}
