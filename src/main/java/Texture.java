/**
 * Texels in rows of width, read by the rasterizer at setTexture. format picks the span kind: 1
 * opaque RGB, 2 colour with alpha in the top byte, 4 coverage in the low byte.
 */
public final class Texture {

	public Texture(int width, int height, int format, int[] pixels) {
		this.width = width;
		this.height = height;
		this.format = format;
		// The array is kept, not copied; texel (x, y) is pixels[y * width + x].
		this.pixels = pixels;
	}

	public int width;
	public int height;
	public int format;
	public int[] pixels;
}
