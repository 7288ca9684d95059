/**
 * The rasterizer's owner: the target size and the colour, depth and polygon-id buffers it draws
 * into. Callers replace the buffers or size through the fields, then call reset() on the
 * rasterizer so it draws into the new ones.
 */
public final class RenderContext {

	/**
	 * Allocates the three buffers at width * height. Every depth starts at the farthest value, so
	 * the first triangle at a pixel passes the span test currentDepth <= depth (smaller is nearer).
	 */
	public RenderContext(int width, int height) {
		this.width = width;
		this.height = height;
		// width * height must fit in an int; pixel (x, y) is at y * width + x in all three
		// buffers.
		colorBuffer = new int[width * height];
		idBuffer = new int[width * height];
		depthBuffer = new float[width * height];
		java.util.Arrays.fill(depthBuffer, Float.MAX_VALUE);
	}

	/**
	 * Changing width or height alone leaves the buffers at their old length.
	 */
	public int width;
	public int height;
	public int[] colorBuffer;
	public int[] idBuffer;
	public float[] depthBuffer;
	// copied by the rasterizer at each setTexture
	public boolean bilinearFiltering;
}
