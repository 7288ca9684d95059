import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Draws a flat, a Gouraud, a textured and a translucent triangle into a RenderContext and writes
 * its colour buffer as a PNG to the path given as the only argument.
 */
public final class RasterizerExample {

	public static void main(String[] args) throws IOException {
		RenderContext context = new RenderContext(256, 256);
		PolygonRasterizer rasterizer = new PolygonRasterizer(context);

		// flat: the first vertex's colour
		rasterizer.reset();
		rasterizer.setVertexColors(16, 16, 0.5f, 120, 16, 0.5f, 16, 120, 0.5f);
		rasterizer.setVertexLighting(1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1);
		rasterizer.polygonId = 1;
		rasterizer.draw();

		// Gouraud: red, green and blue corners
		rasterizer.reset();
		rasterizer.setVertexColors(136, 16, 0.5f, 240, 16, 0.5f, 188, 120, 0.5f);
		rasterizer.setVertexLighting(1, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1);
		rasterizer.polygonId = 2;
		rasterizer.draw();

		// textured: an 8 x 8 checkerboard stretched over the triangle
		int[] checks = new int[64];
		// Texel i sits at row i / 8, column i % 8; an even sum gives white, for example i = 9.
		for (int i = 0; i < 64; i++)
			checks[i] = (i / 8 + i % 8) % 2 == 0 ? 0xffffff : 0x404040;
		rasterizer.reset();
		rasterizer.setVertexColors(16, 136, 0.5f, 120, 136, 0.5f, 16, 240, 0.5f);
		rasterizer.setVertexLighting(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
		rasterizer.setTexture(new Texture(8, 8, 1, checks));
		rasterizer.setTextureCoords(0, 0, 1, 0, 0, 1);
		rasterizer.polygonId = 3;
		rasterizer.draw();

		// translucent: nearer than the others, blended over them by a weight of 0.5
		rasterizer.reset();
		// Depth 0.25 is below the 0.5 of the earlier triangles, so this one passes the depth test
		// where they overlap.
		rasterizer.setVertexColors(64, 64, 0.25f, 200, 180, 0.25f, 64, 200, 0.25f);
		rasterizer.setVertexLighting(1, 1, 0, 0.5f, 1, 1, 0, 0.5f, 1, 1, 0, 0.5f);
		rasterizer.polygonId = 4;
		rasterizer.draw();

		BufferedImage image = new BufferedImage(context.width, context.height,
				BufferedImage.TYPE_INT_RGB);
		// Copies the buffer row by row with a scan size of width; TYPE_INT_RGB ignores the top
		// byte of each value.
		image.setRGB(0, 0, context.width, context.height, context.colorBuffer, 0, context.width);
		// args[0] must be present; with no argument this throws before any file is written.
		ImageIO.write(image, "png", new File(args[0]));
	}
}
