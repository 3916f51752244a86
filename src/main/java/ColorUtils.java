/**
 * Static helpers for 24-bit RGB integers. Each method splits colors into red, green and blue
 * bytes, works on each channel alone and packs the result again, so any top byte in the input is
 * dropped and every result's top byte is zero.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** Averages two color values. */
    public static int average(int color1, int color2) {
        // Each channel is the floor of the mean: red 255 and 0 give 127.
        return (((red(color1) + red(color2)) >> 1) << 16) |
               (((green(color1) + green(color2)) >> 1) << 8) |
                ((blue(color1) + blue(color2)) >> 1);
    }

    /** Blends two color values. */
    public static int blend(int color1, int color2, float ratio) {
            ratio = Math.min(Math.max(0, ratio), 1);
        // The weight runs from 0 to 256, so ratio 1 returns color1 and ratio 0 returns color2. At
        // 0.25 the weight is 64, and red 255 over 0 gives 63.
        int weight = (int) (256 * ratio);
        return (((red(color1) * weight + red(color2) * (256 - weight)) >> 8) << 16) |
               (((green(color1) * weight + green(color2) * (256 - weight)) >> 8) << 8) |
               ((blue(color1) * weight + blue(color2) * (256 - weight)) >> 8);
    }

    private static int red(int color) {
        return (color >>> 16) & 0xFF;
    }

    private static int green(int color) {
        return (color >>> 8) & 0xFF;
    }

    private static int blue(int color) {
        return color & 0xFF;    
    }

    private static int pack(int red, int green, int blue) {
        return (red << 16) | (green << 8) | blue;
    }

    public static int brighten(int color) {
        int r = red(color);
        int g = green(color);
        int b = blue(color);
        if (r == 0 && g == 0 && b == 0) {
            return ColorUtils.pack(3, 3, 3);
        }
        // Channels of 1 or 2 are raised to 3 (and black becomes 3,3,3), because dividing 1 or 2 by
        // 0.7 and truncating leaves them unchanged. With this, 3 becomes 4, while 200 is capped at
        // 255.
        if (r > 0 && r < 3) {
            r = 3;
        }
        if (g > 0 && g < 3) {
            g = 3;
        }
        if (b > 0 && b < 3) {
            b = 3;
        }
        return ColorUtils.pack(
                Math.min((int)(r / 0.7), 255),
                Math.min((int)(g / 0.7), 255),
                Math.min((int)(b / 0.7), 255));
    }

    public static int darken(int color) {
        return ColorUtils.pack(Math.max((int)(red(color) * 0.7), 0),
                Math.max((int)(green(color) * 0.7), 0),
                Math.max((int)(blue(color) * 0.7), 0));
    }
}
