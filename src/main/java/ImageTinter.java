/*
 * Builds a recoloured copy of an image in which every pixel has one colour but keeps its own
 * transparency.
 */
import javax.microedition.lcdui.Image;

public final class ImageTinter {
    // gives every pixel the colour rgb while keeping its alpha
    public static Image tint(Image image, int rgb) {
        if (image != null) {
            int width = image.getWidth(), height = image.getHeight();
            int[] pixels = new int[width * height];
            // getRGB yields packed ARGB, so the top byte is alpha, and createRGBImage with
            // processAlpha true keeps it. A null image is returned as it is.
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; ++i) {
                pixels[i]
                    = (pixels[i] & 0xFF000000) | (rgb & 0x00FFFFFF);
            }
            image = Image.createRGBImage(pixels, width, height, true);
        }
        return image;
    }
}
