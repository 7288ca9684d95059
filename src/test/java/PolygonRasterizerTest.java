/*
 * Drives PolygonRasterizer into a small RenderContext the way a caller would, then reads back the
 * colour, depth and polygon-id buffers and the drawMode the rasterizer derived. Each test starts
 * from fresh(), and loops call it again so every case sees blank 8 x 8 buffers. The draw helpers
 * run the caller's order of calls, while blend and assertColor model the fixed-point blend with a
 * tolerance. inside and edge predict which pixel centres a triangle covers, independent of
 * winding. MODES lists sixteen drawMode combinations so one test can cover every span kind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;
import org.junit.Test;

/**
 * Draws through PolygonRasterizer into a real RenderContext the way a caller does: reset,
 * positions, lighting, texture and coordinates, polygonId, draw.
 */
public class PolygonRasterizerTest {

	// (0,0) (8,0) (0,8): on the 8 x 8 view it covers the pixels with x + y <= 7
	static final float[] TRIANGLE = {0, 0, 0.5f, 8, 0, 0.5f, 0, 8, 0.5f};
	/**
	 * Same shape as TRIANGLE at depths 0.25 and 0.75; since smaller depths are nearer, NEAR beats
	 * TRIANGLE and FAR loses to it.
	 */
	static final float[] NEAR = {0, 0, 0.25f, 8, 0, 0.25f, 0, 8, 0.25f};
	static final float[] FAR = {0, 0, 0.75f, 8, 0, 0.75f, 0, 8, 0.75f};
	static final int[] RED = {0xff0000, 0xff0000, 0xff0000};
	static final int[] BLUE = {0x0000ff, 0x0000ff, 0x0000ff};
	static final int[] GRADIENT = {0xff0000, 0x00ff00, 0x0000ff};
	// GRADIENT, as 254, 1 and 1 per channel, weighted 0.875, 0.0625, 0.0625 at the centre of
	// pixel (0,0) and 0.125, 0.4375, 0.4375 at (3,3)
	static final int GRADIENT_00 = 0xde1010;
	static final int GRADIENT_33 = 0x206f6f;
	static final float[] OPAQUE = {1, 1, 1};
	// 254, 127.5 and 1 interpolated: a blend weight of 230/256 at (0,0), 88/256 at (3,3)
	static final float[] FADING = {1, 0.5f, 0};

	/** A caller's setup for one drawMode: texture format (0 for none), colours and weights. */
	record Mode(int drawMode, int format, int[] colours, float[] weights) {
	}

	/**
	 * Filled by the static block below: each of four span kinds with and without Gouraud bit 1 and
	 * translucency bit 16, sixteen modes in all.
	 */
	static final List<Mode> MODES = new ArrayList<>();
	// every texel -1: white, alpha and coverage 255 in every format
	static final int[] WHITE = new int[64];
	static {
		Arrays.fill(WHITE, -1);
		// Pairs each kind bit with its format: 2 with coverage format 4, 4 with opaque RGB format
		// 1, 8 with alpha format 2, and 0 with no texture; the same pairing is checked at
		// setTexture further down.
		int[] kindBits = {0, 2, 4, 8};
		int[] formats = {0, 4, 1, 2};
		for (int kind = 0; kind < 4; kind++) {
			MODES.add(new Mode(kindBits[kind], formats[kind], RED, OPAQUE));
			MODES.add(new Mode(kindBits[kind] | 1, formats[kind], GRADIENT, OPAQUE));
			MODES.add(new Mode(kindBits[kind] | 16, formats[kind], RED, FADING));
			MODES.add(new Mode(kindBits[kind] | 17, formats[kind], GRADIENT, FADING));
		}
	}

	RenderContext ctx;
	PolygonRasterizer r;

	/**
	 * fresh() runs here so the fields are never null before a test body runs.
	 */
	public PolygonRasterizerTest() {
		fresh();
	}

	void fresh() {
		ctx = new RenderContext(8, 8);
		r = new PolygonRasterizer(ctx);
	}

	/**
	 * Row-major lookup; pixel (3,3) on the 8-wide view is index 27.
	 */
	int pixel(int x, int y) {
		return ctx.colorBuffer[y * ctx.width + x];
	}

	/**
	 * Splits each packed 0xRRGGBB colour into 0..1 channels; the texture coordinates put the
	 * texture's corners on the triangle's corners, so its 8-pixel legs span the texture once.
	 * Returns r so callers can check the drawMode it derived.
	 */
	static PolygonRasterizer draw(PolygonRasterizer r, float[] p, int[] colours, float[] weights,
			Texture texture) {
		r.reset();
		r.setVertexColors(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8]);
		r.setVertexLighting(channel(colours[0], 16), channel(colours[0], 8), channel(colours[0], 0),
				weights[0], channel(colours[1], 16), channel(colours[1], 8),
				channel(colours[1], 0), weights[1], channel(colours[2], 16),
				channel(colours[2], 8), channel(colours[2], 0), weights[2]);
		if (texture != null) {
			r.setTexture(texture);
			r.setTextureCoords(0, 0, 1, 0, 0, 1);
		}
		r.polygonId = 7;
		r.draw();
		return r;
	}

	static PolygonRasterizer draw(PolygonRasterizer r, Mode mode, int[] texels) {
		// Format 0 means untextured; otherwise an 8 x 8 texture, so texels must hold 64 entries.
		Texture texture = mode.format == 0 ? null : new Texture(8, 8, mode.format, texels);
		return draw(r, TRIANGLE, mode.colours, mode.weights, texture);
	}

	/**
	 * For example channel(0xff0000, 16) is 1 and channel(0xff0000, 8) is 0.
	 */
	static float channel(int rgb, int shift) {
		return (rgb >> shift & 255) / 255f;
	}

	/**
	 * Per low byte, u + (o - u) * w / 256 with Java's truncating division; blend(0x204060,
	 * 0x0000ff, 192) gives 0x0810d7 (red 32 - 24 = 8, green 64 - 48 = 16, blue 96 + 119 = 215).
	 * The top byte stays 0.
	 */
	static int blend(int under, int over, int weight) {
		int out = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int u = under >> shift & 255;
			out |= u + ((over >> shift & 255) - u) * weight / 256 << shift;
		}
		return out;
	}

	// fixed-point blends and modulation may each lose a step per channel
	static void assertColor(String what, int expected, int actual) {
		// Only the three colour bytes are compared, each within 2, and the top byte is ignored.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(what + ": " + Integer.toHexString(actual),
					expected >> shift & 255, actual >> shift & 255, 2);
	}

	/**
	 * Every pixel must equal exactly one of the two values; the predicate receives the flat index.
	 */
	void assertCoverage(IntPredicate covered, int inside, int outside) {
		for (int i = 0; i < ctx.colorBuffer.length; i++)
			assertEquals("pixel " + i, covered.test(i) ? inside : outside, ctx.colorBuffer[i]);
	}

	// pixel centre x, y on the inner side of all three edges, or on one
	static boolean inside(float[] p, float x, float y) {
		// Accepting all signs non-negative or all non-positive makes the check ignore vertex
		// order, and a centre lying on an edge counts as inside.
		float d0 = edge(p, 0, 3, x, y);
		float d1 = edge(p, 3, 6, x, y);
		float d2 = edge(p, 6, 0, x, y);
		return d0 >= 0 && d1 >= 0 && d2 >= 0 || d0 <= 0 && d1 <= 0 && d2 <= 0;
	}

	static float edge(float[] p, int a, int b, float x, float y) {
		// Cross product of edge a to b with a to the point; for TRIANGLE's edge (0,0) to (8,0) and
		// centre (0.5,0.5) it is 8 * 0.5 = 4.
		return (p[b] - p[a]) * (y - p[a + 1]) - (p[b + 1] - p[a + 1]) * (x - p[a]);
	}

	// the corners x, y of xy at depths z0 + perX * x + perY * y
	static float[] plane(float[] xy, float z0, float perX, float perY) {
		// For example, corner (8,4) with z0 0.5, perX 1/16 and perY 1/32 gets depth 0.5 + 0.5 +
		// 0.125 = 1.125.
		float[] p = new float[9];
		for (int v = 0; v < 3; v++) {
			p[v * 3] = xy[v * 2];
			p[v * 3 + 1] = xy[v * 2 + 1];
			p[v * 3 + 2] = z0 + perX * xy[v * 2] + perY * xy[v * 2 + 1];
		}
		return p;
	}

	/**
	 * Centres of pixels with x + y = 7 sum to 8 and lie on the hypotenuse, so they are included.
	 */
	static final IntPredicate UNDER_DIAGONAL = i -> i % 8 + i / 8 <= 7;

	@Test
	public void flatTriangleFillsExactlyTheCoveredPixels() {
		// A non-zero background shows that uncovered pixels are left untouched.
		Arrays.fill(ctx.colorBuffer, 0x123456);
		assertEquals(0, draw(r, TRIANGLE, RED, OPAQUE, null).drawMode);
		assertCoverage(UNDER_DIAGONAL, 0xff0000, 0x123456);
		for (int i = 0; i < 64; i++) {
			boolean covered = UNDER_DIAGONAL.test(i);
			assertEquals(covered ? 0.5f : Float.MAX_VALUE, ctx.depthBuffer[i], 0);
			assertEquals(covered ? 7 : 0, ctx.idBuffer[i]);
		}
	}

	@Test
	public void gouraudTriangleInterpolatesVertexColours() {
		assertEquals(1, draw(r, TRIANGLE, GRADIENT, OPAQUE, null).drawMode);
		assertEquals(GRADIENT_00, pixel(0, 0));
		assertEquals(GRADIENT_33, pixel(3, 3));
	}

	@Test
	public void texturedTrianglePlacesTexelsByCoordinates() {
		int[] texels = new int[64];
		// Distinct per texel with no carry between bytes: texel 63 is 0xbe7f40.
		for (int i = 0; i < 64; i++)
			texels[i] = 0x010101 + i * 0x030201;
		// 0..1 over 8 pixels and 8 texels: the centre of pixel x lands in texel x
		assertEquals(4, draw(r, TRIANGLE, RED, OPAQUE, new Texture(8, 8, 1, texels)).drawMode);
		// Equal vertex colours leave bit 1 clear, so mode 4 writes each texel unchanged rather
		// than tinted red.
		for (int i = 0; i < 64; i++)
			assertEquals(UNDER_DIAGONAL.test(i) ? texels[i] : 0, ctx.colorBuffer[i]);
	}

	@Test
	public void alphaTextureBlendsTexelsByTheirTopByte() {
		Arrays.fill(ctx.colorBuffer, 0x204060);
		// One texel whose top byte 0xc0 is alpha 192 over opaque blue.
		Texture blue = new Texture(1, 1, 2, new int[] {0xc00000ff});
		assertEquals(8, draw(r, TRIANGLE, RED, OPAQUE, blue).drawMode);
		assertColor("alpha 192", blend(0x204060, 0x0000ff, 192), pixel(2, 2));
	}

	@Test
	public void maskTextureBlendsTheFlatColourByTheLowByte() {
		Arrays.fill(ctx.colorBuffer, 0x204060);
		// only the low byte is coverage
		Texture cover = new Texture(1, 1, 4, new int[] {0xffffffc0});
		// Here the colour comes from the blue vertices, and the texel's low byte 0xc0 supplies the
		// weight, so the expected value matches the alpha test's 0x0810d7.
		assertEquals(2, draw(r, TRIANGLE, BLUE, OPAQUE, cover).drawMode);
		assertColor("coverage 192", blend(0x204060, 0x0000ff, 192), pixel(2, 2));
	}

	@Test
	public void texturesWithVertexColoursAreTintedByThem() {
		// a half-grey texel (opaque, half coverage over black) halves the Gouraud colour
		int[] formats = {4, 1, 2};
		// Each texture bit combined with Gouraud bit 1.
		int[] modes = {3, 5, 9};
		for (int i = 0; i < 3; i++) {
			fresh();
			// 0xff808080 reads as RGB 128 at alpha 255, or as coverage 128 over the black
			// background, so each format halves the gradient: 0xde1010 becomes 0x6f0808 and
			// 0x206f6f becomes 0x103737.
			Texture grey = new Texture(1, 1, formats[i], new int[] {0xff808080});
			assertEquals(modes[i], draw(r, TRIANGLE, GRADIENT, OPAQUE, grey).drawMode);
			assertColor("mode " + modes[i], 0x6f0808, pixel(0, 0));
			assertColor("mode " + modes[i], 0x103737, pixel(3, 3));
		}
	}

	@Test
	public void translucentTrianglesBlendByTheInterpolatedWeight() {
		int background = 0x204060;
		for (Mode mode : MODES) {
			if ((mode.drawMode & 16) == 0)
				continue;
			fresh();
			Arrays.fill(ctx.colorBuffer, background);
			assertEquals(mode.drawMode, draw(r, mode, WHITE).drawMode);
			boolean gouraud = (mode.drawMode & 1) != 0;
			// RGB and alpha textures (bits 4 and 8) show the white texels, while untextured and
			// coverage modes show the red vertex colour.
			int flat = (mode.drawMode & 12) != 0 ? 0xffffff : 0xff0000;
			assertColor("mode " + mode.drawMode,
					blend(background, gouraud ? GRADIENT_00 : flat, 230), pixel(0, 0));
			assertColor("mode " + mode.drawMode,
					blend(background, gouraud ? GRADIENT_33 : flat, 88), pixel(3, 3));
		}
	}

	@Test
	public void bilinearFilteringBlendsNeighbouringTexelsInEveryTexturedMode() {
		// black and white columns or rows: pixel (0,0) samples 15/16 of the way to texel 1 or row
		// 1, as if unfiltered from texels of 239 in every byte
		int[] columns = new int[64];
		// Odd columns or odd rows are white, so texel 0 of either texture is black.
		int[] rows = new int[64];
		for (int i = 0; i < 64; i++) {
			columns[i] = i % 2 == 1 ? -1 : 0;
			rows[i] = i / 8 % 2 == 1 ? -1 : 0;
		}
		int[] between = new int[64];
		// 239 in every byte is about 15/16 of 255, so the unfiltered draw stands in for the
		// filtered sample at (0,0).
		Arrays.fill(between, 0xefefefef);
		for (int[] stripes : new int[][] {columns, rows})
			for (Mode mode : MODES) {
				if (mode.format == 0)
					continue;
				fresh();
				draw(r, mode, between);
				int filtered = pixel(0, 0);
				fresh();
				draw(r, mode, stripes);
				// Nearest sampling reads black texel 0, or zero coverage over the zero background.
				assertEquals("nearest, mode " + mode.drawMode, 0, pixel(0, 0) & 0xffffff);
				fresh();
				// Set before draw, because the context copies this flag when draw calls
				// setTexture.
				ctx.bilinearFiltering = true;
				// the last column's and last row's lookups reach past the texture without throwing
				draw(r, mode, stripes);
				assertColor("filtered, mode " + mode.drawMode, filtered, pixel(0, 0));
				assertNotEquals("last column, mode " + mode.drawMode, 0, pixel(7, 0) & 0xffffff);
				// the last row's lookup throws and skips pixel (0,7) whole, depth included, so a
				// farther triangle still shows there
				draw(r, FAR, BLUE, OPAQUE, null);
				assertEquals("last row, mode " + mode.drawMode, 0xff, pixel(0, 7));
			}
	}

	@Test
	public void nearerPixelsWinAndOnlyOpaqueModesWriteDepth() {
		// two crossing depth planes over triangles with the long edge on either side: each pixel
		// takes the nearer plane's colour, in either drawing order
		for (float[] xy : new float[][] {{0, 0, 8, 4, 0, 8}, {8, 0, 0, 4, 8, 8}})
			for (boolean redFirst : new boolean[] {true, false}) {
				fresh();
				// Red depth is x/16 + y/32 and blue depth is 0.75 - x/8 + y/16. At centre
				// (0.5,0.5) red is 0.046875 against blue 0.71875, while at (6.5,0.5) red is
				// 0.421875 against blue -0.03125, so the planes cross inside the triangle.
				float[] red = plane(xy, 0, 1 / 16f, 1 / 32f);
				float[] blue = plane(xy, 0.75f, -1 / 8f, 1 / 16f);
				draw(r, redFirst ? red : blue, redFirst ? RED : BLUE, OPAQUE, null);
				draw(r, redFirst ? blue : red, redFirst ? BLUE : RED, OPAQUE, null);
				for (int i = 0; i < 64; i++) {
					float x = i % 8 + 0.5f;
					float y = i / 8 + 0.5f;
					boolean redNearer = x / 16 + y / 32 < 0.75f - x / 8 + y / 16;
					assertEquals("pixel " + i, !inside(red, x, y) ? 0 : redNearer ? 0xff0000 : 0xff,
							ctx.colorBuffer[i]);
				}
			}
		for (Mode mode : MODES) {
			fresh();
			draw(r, mode, WHITE);
			// Only untextured and RGB-textured modes without bit 16 write depth; translucent,
			// coverage and alpha modes leave depth at Float.MAX_VALUE.
			boolean opaque = mode.drawMode == 0 || mode.drawMode == 1 || mode.drawMode == 4
					|| mode.drawMode == 5;
			assertEquals("mode " + mode.drawMode, opaque ? 0.5f : Float.MAX_VALUE,
					ctx.depthBuffer[0], 0);
			// NEAR writes depth 0.25, so the mode redrawn at 0.5 must fail the depth test even in
			// modes that never write depth.
			draw(r, NEAR, BLUE, OPAQUE, null);
			assertEquals(0xff, pixel(0, 0));
			draw(r, mode, WHITE);
			assertEquals("mode " + mode.drawMode + " behind", 0xff, pixel(0, 0));
			assertEquals(0.25f, ctx.depthBuffer[0], 0);
		}
	}

	@Test
	public void everyModeRecordsThePolygonId() {
		for (Mode mode : MODES) {
			fresh();
			assertEquals(mode.drawMode, draw(r, mode, WHITE).drawMode);
			// Index 27 is pixel (3,3), which is covered in every mode, including those that leave
			// depth untouched.
			assertEquals("mode " + mode.drawMode, 7, ctx.idBuffer[3 * 8 + 3]);
		}
	}

	@Test
	public void trianglesAreClippedToTheView() {
		// Its hypotenuse is also x + y = 8, so after clipping the coverage matches TRIANGLE
		// exactly.
		draw(r, new float[] {-4, -4, 0.5f, 12, -4, 0.5f, -4, 12, 0.5f}, RED, OPAQUE, null);
		assertCoverage(UNDER_DIAGONAL, 0xff0000, 0);
		fresh();
		draw(r, new float[] {4, 4, 0.5f, 20, 4, 0.5f, 4, 20, 0.5f}, RED, OPAQUE, null);
		assertCoverage(i -> i % 8 >= 4 && i / 8 >= 4, 0xff0000, 0);
		fresh();
		// the middle vertex too lies outside
		draw(r, new float[] {-20, -20, 0.5f, 40, 10, 0.5f, -20, 40, 0.5f}, RED, OPAQUE, null);
		assertCoverage(i -> true, 0xff0000, 0);
		fresh();
		// None of these cover a pixel centre; the last spans y from 2.6 to 2.9, which contains no
		// centre at k + 0.5.
		float[][] outside = {
			{-9, 0, 0.5f, -1, 0, 0.5f, -9, 8, 0.5f},
			{9, 0, 0.5f, 17, 0, 0.5f, 9, 8, 0.5f},
			{0, -9, 0.5f, 8, -9, 0.5f, 0, -1, 0.5f},
			{0, 9, 0.5f, 8, 9, 0.5f, 0, 17, 0.5f},
			// between two pixel centres: no row
			{0, 2.6f, 0.5f, 8, 2.6f, 0.5f, 4, 2.9f, 0.5f},
		};
		for (float[] triangle : outside)
			draw(r, triangle, RED, OPAQUE, null);
		assertCoverage(i -> false, 0, 0);
	}

	@Test
	public void resetRebindsToReplacedBuffers() {
		// The context's fields are swapped without telling the rasterizer; draw's reset must pick
		// up the 4 x 4 buffers, which TRIANGLE covers entirely, and leave the old 64-entry buffer
		// zero.
		int[] oldColours = ctx.colorBuffer;
		RenderContext small = new RenderContext(4, 4);
		ctx.width = 4;
		ctx.height = 4;
		ctx.colorBuffer = small.colorBuffer;
		ctx.idBuffer = small.idBuffer;
		ctx.depthBuffer = small.depthBuffer;
		draw(r, TRIANGLE, RED, OPAQUE, null);
		assertCoverage(i -> true, 0xff0000, 0);
		assertArrayEquals(new int[64], oldColours);
	}

	@Test
	public void cullingDropsClockwiseTrianglesOnlyWhenTurnedOn() {
		// TRIANGLE with its last two vertices swapped; culling drops TRIANGLE's own order and
		// keeps this one.
		float[] counterClockwise = {0, 0, 0.5f, 0, 8, 0.5f, 8, 0, 0.5f};
		for (boolean cull : new boolean[] {true, false}) {
			fresh();
			r.cullBackFaces = cull;
			draw(r, TRIANGLE, RED, OPAQUE, null);
			assertCoverage(UNDER_DIAGONAL, cull ? 0 : 0xff0000, 0);
			draw(r, counterClockwise, RED, OPAQUE, null);
			assertCoverage(UNDER_DIAGONAL, 0xff0000, 0);
		}
	}

	@Test
	public void everyVertexOrderCoversThePixelCentresInside() {
		float[][] shapes = {
			TRIANGLE,
			{4, 0, 0.5f, 8, 8, 0.5f, 0, 8, 0.5f},
			{1, 0.2f, 0.5f, 7, 3.4f, 0.5f, 2, 7.7f, 0.5f},
		};
		// All six permutations, run on shapes that include non-integer corners.
		int[][] orders = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
		for (float[] shape : shapes)
			for (int[] order : orders) {
				fresh();
				float[] p = new float[9];
				for (int v = 0; v < 3; v++)
					System.arraycopy(shape, order[v] * 3, p, v * 3, 3);
				draw(r, p, RED, OPAQUE, null);
				// Coverage is predicted from the unpermuted shape, because inside ignores winding.
				assertCoverage(i -> inside(shape, i % 8 + 0.5f, i / 8 + 0.5f), 0xff0000, 0);
			}
	}

	@Test
	public void lightingAndTextureSetAndClearTheirDrawModeBits() {
		int[] formats = {1, 2, 4};
		int[] bits = {4, 8, 2};
		for (int i = 0; i < 3; i++) {
			r.reset();
			r.setTexture(new Texture(1, 1, formats[i], new int[1]));
			assertEquals(bits[i], r.drawMode);
			// Differing colours set bit 1, and a weight below 1 sets bit 16.
			r.setVertexLighting(1, 0, 0, 0.5f, 0, 1, 0, 1, 0, 0, 1, 1);
			assertEquals(bits[i] | 17, r.drawMode);
			// equal colours and weights of 1 clear bits 1 and 16, the texture bit stays
			r.setVertexLighting(0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1);
			assertEquals(bits[i], r.drawMode);
		}
		// reset clears drawMode, including the texture bit left by the loop.
		r.reset();
		assertEquals(0, r.drawMode);
		// The second vertex differs only in its blue channel, which alone sets bit 1.
		r.setVertexLighting(1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1);
		assertEquals(1, r.drawMode);
	}
}
