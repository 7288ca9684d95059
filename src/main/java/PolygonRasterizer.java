/**
 * Scan-converts one screen-space triangle at a time into the colour, id and depth buffers it takes
 * from the owning RenderContext. The setters fill per-triangle state, and the texture must be set
 * before the texture coordinates. draw() then sorts the vertices by y, derives constant per-pixel
 * x-gradients and per-row left-edge values, and splits the triangle at the middle vertex into an
 * upper and a lower run of rows. The drawMode bits pick one of sixteen span writers for each run.
 * The writers advance shared edge fields row by row, so the lower half continues from where the
 * upper one stopped.
 */
public final class PolygonRasterizer {

	/**
	 * Re-reads the viewport size and the three buffer references from the owner, then clears the
	 * feature flags and drawMode. A texture or lighting choice from the previous triangle
	 * therefore does not carry into the next one. setTexture only ORs its bit into drawMode, so
	 * call this between triangles that use different texture kinds. cullBackFaces, polygonId and
	 * the filter flag are left unchanged.
	 */
	public final void reset() {
		viewWidth = owner.width;
		viewHeight = owner.height;
		colors = owner.colorBuffer;
		ids = owner.idBuffer;
		depth = owner.depthBuffer;
		hasTexture = false;
		hasVertexColors = false;
		hasShading = false;
		texture = null;
		drawMode = 0;
	}

	/**
	 * Stores the three vertex positions, not colours. x and y are in pixels with y growing
	 * downward, and z is the depth compared against the depth buffer, where a smaller value is
	 * nearer. The index order 0, 1, 2 must match the order given to the texture and lighting
	 * setters, and it sets the winding that back-face culling tests.
	 */
	public final void setVertexColors(float p0x, float p0y, float p0z,
									  float p1x, float p1y, float p1z,
									  float p2x, float p2y, float p2z) {
		vertexX[0] = p0x;
		vertexX[1] = p1x;
		vertexX[2] = p2x;
		vertexY[0] = p0y;
		vertexY[1] = p1y;
		vertexY[2] = p2y;
		vertexZ[0] = p0z;
		vertexZ[1] = p1z;
		vertexZ[2] = p2z;
	}

	// texture coordinates are kept as 16.16 fixed point texel positions
	public final void setTextureCoords(float t0u, float t0v,
			float t1u, float t1v, float t2u, float t2v) {
		// Scales a 0..1 coordinate by textureWidth - 1, which setTexture sets, so setTexture must
		// run first. The added 0.5 makes the later >> 16 truncation land on the nearest texel. For
		// a 64-wide texture, u = 0.5 gives (31.5 + 0.5) * 65536, which is texel 32, and u = 1
		// gives 63.5 * 65536, which is texel 63, the last column.
		texU[0] = (t0u * textureScaleX + 0.5f) * 65536.0f;
		texU[1] = (t1u * textureScaleX + 0.5f) * 65536.0f;
		texU[2] = (t2u * textureScaleX + 0.5f) * 65536.0f;
		// V uses textureHeight - 1 in the same way. rasterizeTriangle copies these arrays into
		// uTop..vBot in sorted order, so they stay in caller vertex order here.
		texV[0] = (t0v * textureScaleY + 0.5f) * 65536.0f;
		texV[1] = (t1v * textureScaleY + 0.5f) * 65536.0f;
		texV[2] = (t2v * textureScaleY + 0.5f) * 65536.0f;
	}

	/**
	 * Converts per-vertex colour channels and shade, each expected in 0..1, into 16.16 fixed point
	 * whose integer part runs from 1 to 254. It also sets the translucency and vertex-colour bits
	 * of drawMode. For example, shade 0.5 gives (0.5 * 253 + 1) * 65536 = 127.5 * 65536, whose
	 * integer part 127 later becomes a blend weight of 127/256.
	 */
	public final void setVertexLighting(float r0, float g0, float b0, float shade0,
			float r1, float g1, float b1, float shade1, float r2, float g2,
			float b2, float shade2) {

		// This is exact float equality, so a shade of 0.9999 on any vertex already selects the
		// translucent writers, which blend with the colour buffer.
		if (shade0 == 1.0f && shade1 == 1.0f && shade2 == 1.0f) {
			hasShading = false;
			// Clears only the translucency bit and keeps the texture and colour bits.
			drawMode &= ~16;
		} else {
			hasShading = true;
			// Only the translucent writers read the shade, using its integer part (shade >> 16) as
			// the weight of the new colour out of 256. A shade of 0 therefore still contributes
			// 1/256 of the new colour.
			fixedShade[0] = (shade0 * 253.0f + 1.0f) * 65536.0f;
			fixedShade[1] = (shade1 * 253.0f + 1.0f) * 65536.0f;
			fixedShade[2] = (shade2 * 253.0f + 1.0f) * 65536.0f;
			drawMode |= 16;
		}

		// A colour counts as varying if any channel differs between vertices. Comparing vertex 0
		// with 1 and vertex 1 with 2 covers every pair because equality is transitive. Equal
		// colours keep the flat path, which paints flatColor.
		if (r0 != r1 || r1 != r2) {
			hasVertexColors = true;
			drawMode |= 1;
		} else if (g0 != g1 || g1 != g2) {
			hasVertexColors = true;
			drawMode |= 1;
		} else if (b0 != b1 || b1 != b2) {
			hasVertexColors = true;
			drawMode |= 1;
		} else {
			// Clears only the vertex-colour bit. hasVertexColors is not cleared here, so
			// the interpolants may still be set up even though the flat-colour path is chosen.
			drawMode &= ~1;
		}

		// These arrays are filled even on the flat path. rasterizeTriangle reads them only when
		// hasVertexColors is set. An input of 1.0 becomes 254 * 65536, so the Gouraud writers,
		// which take bits 16..23, see at most 254 in a channel.
		fixedRed[0] = (r0 * 253.0f + 1.0f) * 65536.0f;
		fixedRed[1] = (r1 * 253.0f + 1.0f) * 65536.0f;
		fixedRed[2] = (r2 * 253.0f + 1.0f) * 65536.0f;
		fixedGreen[0] = (g0 * 253.0f + 1.0f) * 65536.0f;
		fixedGreen[1] = (g1 * 253.0f + 1.0f) * 65536.0f;
		fixedGreen[2] = (g2 * 253.0f + 1.0f) * 65536.0f;
		fixedBlue[0] = (b0 * 253.0f + 1.0f) * 65536.0f;
		fixedBlue[1] = (b1 * 253.0f + 1.0f) * 65536.0f;
		fixedBlue[2] = (b2 * 253.0f + 1.0f) * 65536.0f;
		// Takes only vertex 0's channels, scaled by 255 instead of 253 + 1, and packs them as
		// 0xRRGGBB. For example, r0 = 1, g0 = 0.5, b0 = 0 gives 0xFF7F00. The masked writers also
		// use this value as their base colour.
		flatColor = ((int) (r0 * 255.0f) << 16)
				| ((int) (g0 * 255.0f) << 8) | (int) (b0 * 255.0f);
	}

	
	/**
	 * Keeps the texel array and its size and sets the scale that setTextureCoords needs. It then
	 * ORs one texture bit into drawMode based on the source format. Format 2 selects the writers
	 * that weight by the texel's top byte, 1 those that use the texel colour directly, and 4 those
	 * that use the texel's low byte as coverage over the flat or Gouraud colour. Any other format
	 * sets no bit, so the untextured writers are chosen even though hasTexture is true.
	 */
	public final void setTexture(Texture source) {
		texture = source.pixels;
		textureWidth = source.width;
		textureHeight = source.height;
		textureScaleX = textureWidth - 1;
		textureScaleY = textureHeight - 1;
		hasTexture = true;
		if (source.format == 2)
			drawMode |= 8;
		else if (source.format == 1)
			drawMode |= 4;
		else if (source.format == 4)
			drawMode |= 2;
		// The filter flag is sampled once per texture binding, so a change to the owner's setting
		// takes effect at the next setTexture call.
		bilinearFilter = owner.bilinearFiltering;
	}

	public final void draw() {
		// All input comes from the fields the setters filled. None of that input is cleared
		// afterwards, so the same triangle state can be drawn again.
		rasterizeTriangle();
	}

	/**
	 * Sets up one triangle and walks it: optional culling, a sort by y, row clipping and
	 * gradients, then the upper half (top to middle vertex) and the lower half (middle to bottom).
	 * Attributes vary linearly in screen space. Each has one constant x-gradient for the whole
	 * triangle and a per-row step along whichever edge is on the left. The right edge needs only
	 * its x.
	 */
	private final void rasterizeTriangle() {
		float y0 = vertexY[0];
		float y1 = vertexY[1];
		float y2 = vertexY[2];

		// The sign of this 2D cross product gives the winding on screen. For example, vertices
		// (0,0), (10,0), (0,10) give 0 * 0 - 10 * 10 = -100, so that triangle is culled. A zero
		// result, from three collinear points, is not culled.
		if (cullBackFaces) {
			float x0 = vertexX[0];
			float crossProduct
				= (vertexX[2] - x0) * (y1 - y0)
					- (vertexX[1] - x0) * (y2 - y0);
			if (crossProduct < 0.0F) return;
		}
		
		// order the vertices from top to bottom
		if (y0 < y1) {
			if (y2 < y1) {
				if (y2 < y0) {
					topIndex = 2;
					midIndex = 0;
					botIndex = 1;
				} else {
					topIndex = 0;
					midIndex = 2;
					botIndex = 1;
				}
			} else {
				topIndex = 0;
				midIndex = 1;
				botIndex = 2;
			}
		} else {
			if (y2 > y1) {
				if (y2 < y0) {
					topIndex = 1;
					midIndex = 2;
					botIndex = 0;
				} else {
					topIndex = 1;
					midIndex = 0;
					botIndex = 2;
				}
			} else {
				topIndex = 2;
				midIndex = 1;
				botIndex = 0;
			}
		}

		int yTop, yMid, yBot;

		// A row is covered when its centre, row + 0.5, lies strictly below the vertex. So a top at
		// 2.3 starts on row 2 (centre 2.5), while tops at 2.5 and 2.7 start on row 3. A triangle
		// whose top is past the last row ends here.
		if ((yTop = (int)(vertexY[topIndex] + 0.5f)) > viewHeight) return;

		// Clamping shortens only the walk. The edge start values below are computed from the
		// clamped row, so the first visible row still gets the edge positions it would have had.
		if (yTop < 0) yTop = 0;
		// Rows run from yTop up to but not including yBot, which is why yBot is clamped to
		// viewHeight rather than viewHeight - 1.
		if ((yBot = (int)(vertexY[botIndex] + 0.5f)) < 0) return;
		if (yBot > viewHeight) yBot = viewHeight;
		// Getting past this check means the bottom vertex is strictly lower than the top one, so
		// longDy is positive and the divisions by it below are finite. A triangle thinner than one
		// row centre stops here.
		if (yBot <= yTop) return;

		float xTop = vertexX[topIndex];
		float xMid = vertexX[midIndex];
		float xBot = vertexX[botIndex];
		float yMidRaw;
		// yMid is clamped into 0..viewHeight, but yMidRaw keeps the exact y, which the lower-half
		// edge setup needs.
		if ((yMid = (int)((yMidRaw = vertexY[midIndex]) + 0.5f)) < 0)
			yMid = 0;
		if (yMid > viewHeight) yMid = viewHeight;

		// The long edge runs from the top vertex to the bottom one. splitRatio is how far down
		// that edge the middle vertex's y lies. denom is the x distance from the middle vertex to
		// the long edge at that y, which is the widest span. For example, top (0,0), mid (10,5),
		// bottom (0,10) give splitRatio 0.5 and denom 0.5 * 0 + 0 - 10 = -10.
		longDx = xBot - xTop;
		midDy = yMidRaw - vertexY[topIndex];
		longDy = vertexY[botIndex] - vertexY[topIndex];
		longStep = longDx / longDy;
		splitRatio = midDy / longDy;
		// If the middle vertex lies exactly on the long edge, denom is 0. The float divisions by
		// it then give infinity or NaN, which Java's int cast turns into Integer.MAX_VALUE,
		// Integer.MIN_VALUE or 0.
		denom = splitRatio * longDx + xTop - xMid;

		// Every x-gradient here has the form (splitRatio * botDiff - midDiff) / denom: the change
		// from the middle vertex to the long edge, divided by the x distance between them. In the
		// example above, with shade 0 at top and bottom and 100 at the middle, this gives (0.5 * 0
		// - 100) / -10 = 10 per pixel. The result is truncated to int because the writers add it
		// to int accumulators.
		if (hasShading) {
			shadeTop = fixedShade[topIndex];
			shadeMid = fixedShade[midIndex];
			shadeBot = fixedShade[botIndex];
			shadeMidDiff = shadeMid - shadeTop;
			shadeBotDiff = shadeBot - shadeTop;
			shadeStep = (int)((splitRatio * shadeBotDiff - shadeMidDiff)
					/ denom);
		}

		// Colour gradients stay in 16.16. Truncating a step loses less than one unit of 1/65536
		// per pixel, so even a 1000-pixel span drifts by less than 1000/65536 of a channel value.
		if (hasVertexColors) {
			redTop = fixedRed[topIndex];
			redMid = fixedRed[midIndex];
			redBot = fixedRed[botIndex];
			greenTop = fixedGreen[topIndex];
			greenMid = fixedGreen[midIndex];
			greenBot = fixedGreen[botIndex];
			blueTop = fixedBlue[topIndex];
			blueMid = fixedBlue[midIndex];
			blueBot = fixedBlue[botIndex];
			redMidDiff = redMid - redTop;
			greenMidDiff = greenMid - greenTop;
			blueMidDiff = blueMid - blueTop;
			redBotDiff = redBot - redTop;
			greenBotDiff = greenBot - greenTop;
			blueBotDiff = blueBot - blueTop;
			redStep = (int)((splitRatio * redBotDiff - redMidDiff)
					/ denom);
			greenStep = (int)((splitRatio * greenBotDiff 
					- greenMidDiff) / denom);
			blueStep = (int)((splitRatio * blueBotDiff - blueMidDiff)
					/ denom);
		}

		// uStep and vStep are 16.16 texel steps per pixel. For example, a triangle that maps 64
		// texels across 128 pixels gets 32768, half a texel, per pixel.
		if (hasTexture) {
			uTop = texU[topIndex];
			uMid = texU[midIndex];
			uBot = texU[botIndex];
			vTop = texV[topIndex];
			vMid = texV[midIndex];
			vBot = texV[botIndex];
			uMidDiff = uMid - uTop;
			vMidDiff = vMid - vTop;
			uBotDiff = uBot - uTop;
			vBotDiff = vBot - vTop;
			uStep = (int)((splitRatio * uBotDiff - uMidDiff) / denom);
			vStep = (int)((splitRatio * vBotDiff - vMidDiff) / denom);
		}

		// Depth stays in float throughout, and its gradient is computed without any flag check
		// because every writer runs the depth test.
		float zTop = vertexZ[topIndex];
		float zMid = vertexZ[midIndex];
		float zBot = vertexZ[botIndex];
		depthMidDiff = zMid - zTop;
		depthBotDiff = zBot - zTop;
		depthStep = (splitRatio * depthBotDiff - depthMidDiff) / denom;

		// upper half: from the top vertex down to the middle vertex
		if (yMid > yTop) {
			// The y distance from the top vertex to the first row centre starts each left-edge
			// value part of the way along its edge. For example, top y 2.3 and first row 2 give an
			// offset of 0.2, so leftX = xTop + 0.2 * slope.
			rowOffset = yTop + 0.5f - vertexY[topIndex];
			// Slope of the short top-to-middle edge, in x per row. midDy is positive here, because
			// yMid > yTop requires the middle vertex to be strictly below the top one.
			shortStep = (xMid - xTop) / midDy;
			
			// Both edges leave the top vertex, so the one with the smaller x slope is on the left.
			// On this branch the long edge is on the right, so attributes step down the short
			// top-to-middle edge, and the lower half must restart the left edge at the middle
			// vertex.
			if (longStep > shortStep) {
				leftX = xTop + rowOffset * shortStep;
				rightX = xTop + rowOffset * longStep;
				leftDepthStep = depthMidDiff / midDy;
				leftDepth = zTop + rowOffset * leftDepthStep;
				
				if (hasTexture) {
					leftUStep = uMidDiff / midDy;
					leftVStep = vMidDiff / midDy;
					leftU = uTop + rowOffset * leftUStep;
					leftV = vTop + rowOffset * leftVStep;
				}
				
				if (hasVertexColors) {
					leftRedStep = redMidDiff / midDy;
					leftGreenStep = greenMidDiff / midDy;
					leftBlueStep = blueMidDiff / midDy;
					leftRed = redTop + rowOffset * leftRedStep;
					leftGreen = greenTop + rowOffset * leftGreenStep;
					leftBlue = blueTop + rowOffset * leftBlueStep;
				}
				
				// The lower half reads this flag. True means the left edge switches to
				// middle-to-bottom while rightX keeps stepping down the long edge.
				longOnRight = true;
				// Every translucent mode carries bit 16 and is reached only with hasShading set,
				// while opaque modes have that bit clear. A drawMode that matches no branch, such
				// as two texture bits at once, draws nothing for this half.
				if (hasShading) {
					// leftShade matters only to the translucent writers, so it is set up only
					// inside this branch.
					leftShadeStep = shadeMidDiff / midDy;
					leftShade = shadeTop + rowOffset * leftShadeStep;
					// Mode values are ORs of the flags. For example, 16 + 1 = 17 selects Gouraud
					// translucent, and 16 + 8 + 1 = 25 selects alpha-textured Gouraud translucent.
					if (drawMode == 16) {
						drawFlatTranslucentSpans(shortStep, longStep,
								yTop, yMid);
					} else if (drawMode == 17) {
						drawGouraudTranslucentSpans(shortStep, longStep,
								yTop, yMid);
					} else if (drawMode == 18) {
						drawMaskedTranslucentSpans(shortStep, longStep,
								yTop, yMid);
					} else if (drawMode == 20) {
						drawTexturedTranslucentSpans(shortStep, longStep,
								yTop, yMid);
					} else if (drawMode == 24) {
						drawAlphaTexturedTranslucentSpans(shortStep, longStep,
								yTop, yMid);
					} else if (drawMode == 19) {
						drawGouraudMaskedTranslucentSpans(shortStep, longStep,
								yTop, yMid);
					} else if (drawMode == 21) {
						drawGouraudTexturedTranslucentSpans(shortStep, longStep,
								yTop, yMid);
					} else if (drawMode == 25) {
						drawGouraudAlphaTexturedTranslucentSpans(shortStep, longStep,
								yTop, yMid);
					}
				} else if (drawMode == 0) {
					// Each writer takes the left and then the right x step per row, plus the row
					// range [yStart, yEnd). Here the left step is the short edge and the right
					// step is the long edge.
					drawFlatSpans(shortStep, longStep,
							yTop, yMid);
				} else if (drawMode == 1) {
					drawGouraudSpans(shortStep, longStep,
							yTop, yMid);
				} else if (drawMode == 2) {
					drawMaskedSpans(shortStep, longStep,
							yTop, yMid);
				} else if (drawMode == 4) {
					drawTexturedSpans(shortStep, longStep,
							yTop, yMid);
				} else if (drawMode == 8) {
					drawAlphaTexturedSpans(shortStep, longStep,
							yTop, yMid);
				} else if (drawMode == 3) {
					drawGouraudMaskedSpans(shortStep, longStep,
							yTop, yMid);
				} else if (drawMode == 5) {
					drawGouraudTexturedSpans(shortStep, longStep,
							yTop, yMid);
				} else if (drawMode == 9) {
					drawGouraudAlphaTexturedSpans(shortStep, longStep,
							yTop, yMid);
				}
			} else {
				// On this branch the long edge is on the left. Its left-edge values follow it from
				// top to bottom and stay valid through the whole triangle, so the lower half only
				// has to restart rightX.
				leftX = xTop + rowOffset * longStep;
				rightX = xTop + rowOffset * shortStep;
				// The left-edge steps divide by longDy here, not midDy, because the left edge is
				// now the long one.
				leftDepthStep = depthBotDiff / longDy;
				leftDepth = zTop + rowOffset * leftDepthStep;
				
				if (hasTexture) {
					leftUStep = uBotDiff / longDy;
					leftVStep = vBotDiff / longDy;
					leftU = uTop + rowOffset * leftUStep;
					leftV = vTop + rowOffset * leftVStep;
				}
				
				if (hasVertexColors) {
					leftRedStep = redBotDiff / longDy;
					leftGreenStep = greenBotDiff / longDy;
					leftBlueStep = blueBotDiff / longDy;
					leftRed = redTop + rowOffset * leftRedStep;
					leftGreen = greenTop + rowOffset * leftGreenStep;
					leftBlue = blueTop + rowOffset * leftBlueStep;
				}
				
				longOnRight = false;
				if (hasShading) {
					leftShadeStep = shadeBotDiff / longDy;
					leftShade = shadeTop + rowOffset * leftShadeStep;
					if (drawMode == 16) {
						drawFlatTranslucentSpans(longStep, shortStep,
								yTop, yMid);
					} else if (drawMode == 17) {
						drawGouraudTranslucentSpans(longStep, shortStep,
								yTop, yMid);
					} else if (drawMode == 18) {
						drawMaskedTranslucentSpans(longStep, shortStep,
								yTop, yMid);
					} else if (drawMode == 20) {
						drawTexturedTranslucentSpans(longStep, shortStep,
								yTop, yMid);
					} else if (drawMode == 24) {
						drawAlphaTexturedTranslucentSpans(longStep, shortStep,
								yTop, yMid);
					} else if (drawMode == 19) {
						drawGouraudMaskedTranslucentSpans(longStep, shortStep,
								yTop, yMid);
					} else if (drawMode == 21) {
						drawGouraudTexturedTranslucentSpans(longStep, shortStep,
								yTop, yMid);
					} else if (drawMode == 25) {
						drawGouraudAlphaTexturedTranslucentSpans(longStep, shortStep,
								yTop, yMid);
					}
				} else if (drawMode == 0) {
					// The argument order flips because the long edge's slope is now the left step.
					drawFlatSpans(longStep, shortStep,
							yTop, yMid);
				} else if (drawMode == 1) {
					drawGouraudSpans(longStep, shortStep,
							yTop, yMid);
				} else if (drawMode == 2) {
					drawMaskedSpans(longStep, shortStep,
							yTop, yMid);
				} else if (drawMode == 4) {
					drawTexturedSpans(longStep, shortStep,
							yTop, yMid);
				} else if (drawMode == 8) {
					drawAlphaTexturedSpans(longStep, shortStep,
							yTop, yMid);
				} else if (drawMode == 3) {
					drawGouraudMaskedSpans(longStep, shortStep,
							yTop, yMid);
				} else if (drawMode == 5) {
					drawGouraudTexturedSpans(longStep, shortStep,
							yTop, yMid);
				} else if (drawMode == 9) {
					drawGouraudAlphaTexturedSpans(longStep, shortStep,
							yTop, yMid);
				}
			}
			// Nothing lies below the middle row, so the method stops. Otherwise the upper-half
			// writer has already stepped leftX, rightX and the left attributes to row yMid, and
			// only the short edge needs its new slope.
			if (yBot == yMid) return;
			// lowerDy is positive here, because rows yMid and yBot differ only when the bottom
			// vertex is strictly lower than the middle one.
			lowerDy = vertexY[botIndex] - yMidRaw;
			shortStep = (xBot - xMid) / lowerDy;
		} else {
			lowerDy = vertexY[botIndex] - yMidRaw;
			shortStep = (xBot - xMid) / lowerDy;
			
			// In the lower half the two edges meet at the bottom vertex, so the left edge has the
			// larger slope. longStep < shortStep therefore puts the long edge on the right.
			if (longStep < shortStep) {
				// Only x is needed on the right edge. The left-edge attributes are set from the
				// middle vertex in the lower-half block.
				rightX = xTop + (yMid + 0.5f - vertexY[topIndex]) * longStep;
				longOnRight = true;
			} else {
				// On this branch the long edge is on the left, so every left attribute starts at
				// row yMid along the top-to-bottom edge. The short edge then supplies only rightX.
				rowOffset = yMid + 0.5f - vertexY[topIndex];
				leftX = xTop + rowOffset * longStep;
				leftDepthStep = depthBotDiff / longDy;
				leftDepth = zTop + rowOffset * leftDepthStep;
				
				if (hasTexture) {
					leftUStep = uBotDiff / longDy;
					leftVStep = vBotDiff / longDy;
					leftU = uTop + rowOffset * leftUStep;
					leftV = vTop + rowOffset * leftVStep;
				}
				
				if (hasVertexColors) {
					leftRedStep = redBotDiff / longDy;
					leftGreenStep = greenBotDiff / longDy;
					leftBlueStep = blueBotDiff / longDy;
					leftRed = redTop + rowOffset * leftRedStep;
					leftGreen = greenTop + rowOffset * leftGreenStep;
					leftBlue = blueTop + rowOffset * leftBlueStep;
				}
				
				// No writer has run yet on this path, so leftShade is set here for the lower-half
				// translucent writers.
				if (hasShading) {
					leftShadeStep = shadeBotDiff / longDy;
					leftShade = shadeTop + rowOffset * leftShadeStep;
				}
				
				longOnRight = false;
			}
		}
		
		// lower half: from the middle vertex down to the bottom vertex
		if (longOnRight) {
			// rowOffset now measures from the middle vertex to the centre of row yMid, so the
			// restarted left edge starts on its line. For example, middle y 5.7 rounds to row 6,
			// giving an offset of 6.5 - 5.7 = 0.8.
			rowOffset = yMid + 0.5f - vertexY[midIndex];
			leftX = xMid + rowOffset * shortStep;
			// These left-edge steps follow the middle-to-bottom edge and divide by lowerDy. The
			// x-gradients across the span do not change, because every attribute is linear over
			// the whole triangle.
			leftDepthStep = (zBot - zMid) / lowerDy;
			leftDepth = zMid + rowOffset * leftDepthStep;
			
			if (hasTexture) {
				leftUStep = (uBot - uMid) / lowerDy;
				leftVStep = (vBot - vMid) / lowerDy;
				leftU = uMid + rowOffset * leftUStep;
				leftV = vMid + rowOffset * leftVStep;
			}
			
			if (hasVertexColors) {
				leftRedStep = (redBot - redMid) / lowerDy;
				leftGreenStep = (greenBot - greenMid) / lowerDy;
				leftBlueStep = (blueBot - blueMid) / lowerDy;
				leftRed = redMid + rowOffset * leftRedStep;
				leftGreen = greenMid + rowOffset * leftGreenStep;
				leftBlue = blueMid + rowOffset * leftBlueStep;
			}
			
			if (hasShading) {
				leftShadeStep = (shadeBot - shadeMid) / lowerDy;
				leftShade = shadeMid + rowOffset * leftShadeStep;
				if (drawMode == 16) {
					drawFlatTranslucentSpans(shortStep, longStep,
							yMid, yBot);
				} else if (drawMode == 17) {
					drawGouraudTranslucentSpans(shortStep, longStep,
							yMid, yBot);
				} else if (drawMode == 18) {
					drawMaskedTranslucentSpans(shortStep, longStep,
							yMid, yBot);
				} else if (drawMode == 20) {
					drawTexturedTranslucentSpans(shortStep, longStep,
							yMid, yBot);
				} else if (drawMode == 24) {
					drawAlphaTexturedTranslucentSpans(shortStep, longStep,
							yMid, yBot);
				} else if (drawMode == 19) {
					drawGouraudMaskedTranslucentSpans(shortStep, longStep,
							yMid, yBot);
				} else if (drawMode == 21) {
					drawGouraudTexturedTranslucentSpans(shortStep, longStep,
							yMid, yBot);
				} else if (drawMode == 25) {
					drawGouraudAlphaTexturedTranslucentSpans(shortStep, longStep,
							yMid, yBot);
				}
			} else if (drawMode == 0) {
				drawFlatSpans(shortStep, longStep,
						yMid, yBot);
			} else if (drawMode == 1) {
				drawGouraudSpans(shortStep, longStep,
						yMid, yBot);
			} else if (drawMode == 2) {
				drawMaskedSpans(shortStep, longStep,
						yMid, yBot);
			} else if (drawMode == 4) {
				drawTexturedSpans(shortStep, longStep,
						yMid, yBot);
			} else if (drawMode == 8) {
				drawAlphaTexturedSpans(shortStep, longStep,
						yMid, yBot);
			} else if (drawMode == 3) {
				drawGouraudMaskedSpans(shortStep, longStep,
						yMid, yBot);
			} else if (drawMode == 5) {
				drawGouraudTexturedSpans(shortStep, longStep,
						yMid, yBot);
			} else if (drawMode == 9) {
				drawGouraudAlphaTexturedSpans(shortStep, longStep,
						yMid, yBot);
			}
		} else {
			// The long edge is already on the left, carried over from the upper half or set up
			// just above. Only rightX restarts, on the short edge at the centre of row yMid.
			rightX = xMid + (yMid + 0.5f - yMidRaw) * shortStep;
			if (hasShading) {
				if (drawMode == 16) {
					drawFlatTranslucentSpans(longStep, shortStep,
							yMid, yBot);
				} else if (drawMode == 17) {
					drawGouraudTranslucentSpans(longStep, shortStep,
							yMid, yBot);
				} else if (drawMode == 18) {
					drawMaskedTranslucentSpans(longStep, shortStep,
							yMid, yBot);
				} else if (drawMode == 20) {
					drawTexturedTranslucentSpans(longStep, shortStep,
							yMid, yBot);
				} else if (drawMode == 24) {
					drawAlphaTexturedTranslucentSpans(longStep, shortStep,
							yMid, yBot);
				} else if (drawMode == 19) {
					drawGouraudMaskedTranslucentSpans(longStep, shortStep,
							yMid, yBot);
				} else if (drawMode == 21) {
					drawGouraudTexturedTranslucentSpans(longStep, shortStep,
							yMid, yBot);
				} else if (drawMode == 25) {
					drawGouraudAlphaTexturedTranslucentSpans(longStep, shortStep,
							yMid, yBot);
				}
			} else if (drawMode == 0) {
				drawFlatSpans(longStep, shortStep,
						yMid, yBot);
			} else if (drawMode == 1) {
				drawGouraudSpans(longStep, shortStep,
						yMid, yBot);
			} else if (drawMode == 2) {
				drawMaskedSpans(longStep, shortStep,
						yMid, yBot);
			} else if (drawMode == 4) {
				drawTexturedSpans(longStep, shortStep,
						yMid, yBot);
			} else if (drawMode == 8) {
				drawAlphaTexturedSpans(longStep, shortStep,
						yMid, yBot);
			} else if (drawMode == 3) {
				drawGouraudMaskedSpans(longStep, shortStep,
						yMid, yBot);
			} else if (drawMode == 5) {
				drawGouraudTexturedSpans(longStep, shortStep,
						yMid, yBot);
			} else if (drawMode == 9) {
				drawGouraudAlphaTexturedSpans(longStep, shortStep,
						yMid, yBot);
			}
		}
	}

	/**
	 * Opaque single-colour writer. For each row it rounds the edges to pixel columns and starts
	 * depth at the first pixel centre. It then stores colour, id and depth wherever a pixel passes
	 * the depth test. Depth is the only value it interpolates.
	 */
	private final void drawFlatSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int polyColor = flatColor;
		int pId = polygonId;

		while (rowOffset < rowLimit) {
			int xStart;
			// Columns follow the same centre rule as rows. For example, leftX 3.2 starts at column
			// 3 (centre 3.5), and rightX 7.4 stops before column 7 (centre 7.5). If xEnd <= xStart
			// the row draws nothing, but the edges still step.
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			// This is the distance from leftX to the first drawn pixel centre, including any
			// columns removed by clamping. For example, leftX -10.3 gives xStart 0 and an offset
			// of 10.8, so the first visible pixel gets the depth it would have had without
			// clipping.
			float subPixelOffset = xStart + 0.5f - leftX;
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			// pixelIndex is row * viewWidth + x, so each buffer must hold at least viewWidth *
			// viewHeight entries. The row range passed in is always within 0..viewHeight.
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				// A smaller depth is nearer. An equal depth also overwrites, so a later triangle
				// at the same depth wins.
				if (currentDepth <= depth[pixelIndex]) {
					depth[pixelIndex] = currentDepth;
					colors[pixelIndex] = polyColor;
					ids[pixelIndex] = pId;
				}
				// Depth advances on every column, whether drawn or not, so it stays in step with
				// pixelIndex.
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			// These are the shared fields, not locals, so their advanced values remain after the
			// call returns.
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * Blends flatColor into the existing colour using a per-pixel weight taken from the
	 * interpolated shade. The depth test applies, but depth is never written, so later geometry
	 * behind this surface can still draw over it. The id buffer is overwritten.
	 */
	private final void drawFlatTranslucentSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		// Channels stay in their packed positions (red in bits 16..23 and so on), so the blend
		// below needs no shifts.
		int baseR = flatColor & 0xff0000;
		int baseG = flatColor & 0xff00;
		int baseB = flatColor & 0xff;
		int pId = polygonId;
		float localShadeStep = shadeStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			// The shade accumulator is 16.16 like the colour ones. Its start uses the float copy
			// of the step, and each column adds the int field.
			int currentShade = (int)(localShadeStep * subPixelOffset
					+ leftShade);
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				if (currentDepth <= depth[pixelIndex]) {
					// The integer part of the shade, 1..254, is the weight out of 256. For
					// example, in red, existing 100, base 200 and weight 128 give 100 + (100 * 128
					// >> 8) = 150. This is computed in place as 0x640000 plus the shifted 0x640000
					// difference.
					int brightness = currentShade >> 16;
					int existingColor;
					int existingG;
					int existingB;
					int existingR =
						(existingColor = colors[pixelIndex])
							& 0xff0000;
					existingG = existingColor & 0xff00;
					existingB = existingColor & 0xff;
					// Each channel is masked back to its own byte. The mask also drops the
					// fraction bits that the in-place >> 8 leaves in the byte below.
					colors[pixelIndex] =
						(existingR + ((baseR - existingR) * brightness >> 8))
							& 0xff0000
						| (existingG + ((baseG - existingG) * brightness
								>> 8)) & 0xff00
						| (existingB + ((baseB - existingB) * brightness
								>> 8)) & 0xff;
					ids[pixelIndex] = pId;
				}
				currentDepth += depthStep;
				currentShade += shadeStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftDepth += leftDepthStep;
			leftShade += leftShadeStep;
		}
	}

	/**
	 * Opaque per-vertex colour writer. Three 16.16 channel accumulators start at the first pixel
	 * centre and add their int steps on each column. Depth is written as in the flat writer.
	 */
	private final void drawGouraudSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		// The float copies are used only for the start offset. The per-pixel increments use the
		// int fields redStep, greenStep and blueStep.
		float rStep = redStep;
		float gStep = greenStep;
		float bStep = blueStep;
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentR = (int)(rStep * subPixelOffset + leftRed);
			int currentG = (int)(gStep * subPixelOffset + leftGreen);
			int currentB = (int)(bStep * subPixelOffset + leftBlue);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				if (currentDepth <= depth[pixelIndex]) {
					depth[pixelIndex] = currentDepth;
					// Packs the integer parts with few shifts: red's integer part already sits in
					// bits 16..23 of currentR, green's moves down 8 to bits 8..15, and blue's
					// moves down 16 to bits 0..7. For example, currentR = 254 * 65536 plus any
					// fraction keeps 0xFE0000.
					colors[pixelIndex] =
						currentR & 0xff0000
							| (currentG >> 8) & 0xff00
							| currentB >> 16;
					ids[pixelIndex] = pId;
				}
				currentR += redStep;
				currentG += greenStep;
				currentB += blueStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftRed += leftRedStep;
			leftGreen += leftGreenStep;
			leftBlue += leftBlueStep;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * Works like drawGouraudSpans, but blends the interpolated colour over the existing pixel with
	 * the shade weight and leaves depth untouched.
	 */
	private final void drawGouraudTranslucentSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;

		float rStep = redStep;
		float gStep = greenStep;
		float bStep = blueStep;
		float localShadeStep = shadeStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentR = (int)(rStep * subPixelOffset + leftRed);
			int currentG = (int)(gStep * subPixelOffset + leftGreen);
			int currentB = (int)(bStep * subPixelOffset + leftBlue);
			int currentShade = (int)(localShadeStep * subPixelOffset
					+ leftShade);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				if (currentDepth <= depth[pixelIndex]) {
					// The interpolated colour is unpacked into the same in-place channel layout as
					// the existing pixel before blending.
					int tR = currentR & 0xff0000;
					int tG = (currentG >> 8) & 0xff00;
					int tB = currentB >> 16;
					int existingR;
					int existingG;
					int existingB;
					int existingColor = colors[pixelIndex];
					existingR = existingColor & 0xff0000;
					existingG = existingColor & 0xff00;
					existingB = existingColor & 0xff;
					int dimming = currentShade >> 16;
					colors[pixelIndex] =
						(existingR + ((tR - existingR) * dimming >> 8))
							& 0xff0000
						| (existingG + ((tG - existingG) * dimming >> 8))
							& 0xff00
						| (existingB + ((tB - existingB) * dimming >> 8)) & 0xff;
					ids[pixelIndex] = pId;
				}
				currentR += redStep;
				currentG += greenStep;
				currentB += blueStep;
				currentShade += shadeStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftRed += leftRedStep;
			leftGreen += leftGreenStep;
			leftBlue += leftBlueStep;
			leftShade += leftShadeStep;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * Paints flatColor through the texture. Only each texel's low byte is read, and it serves as
	 * the weight out of 256 between the existing pixel and flatColor. The depth test applies, but
	 * depth is not written.
	 */
	private final void drawMaskedSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;
		int polyColor = flatColor;
		int baseR = polyColor & 0xff0000;
		int baseG = polyColor & 0xff00;
		int baseB = polyColor & 0xff;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				// Any exception in a pixel, such as a texel index outside the array, abandons only
				// that pixel. The steps after the try still run, so the rest of the span stays
				// aligned. Every textured writer uses the same pattern.
				try {
					if (currentDepth <= depth[pixelIndex]) {
						int alpha;
						// Nearest sampling: >> 16 drops the fraction, and the 0.5 added in
						// setTextureCoords makes that truncation round to the nearest texel.
						if (!bilinearFilter)
							alpha = texture[(currentV >> 16) * textureWidth
								+ (currentU >> 16)] & 0xff;
						else {
							// Bilinear sampling mixes the texel with its right neighbour and the
							// two texels below, first along u and then along v. A single byte
							// times the full 16-bit fraction stays below 2^24, so this path can
							// keep the whole fraction.
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = currentU & 0xffff;
							int v0 = texture[texIdx] & 0xff;
							int v1 = texture[texIdx + 1] & 0xff;
							int v2 = texture[texIdx + textureWidth] & 0xff;
							int v3
								= texture[texIdx + textureWidth + 1] & 0xff;
							// For example, left 0, right 255 and uFrac 0x8000 give 0 + (255 *
							// 32768 >> 16) = 127.
							v0 += ((v1 - v0) * uFrac) >> 16;
							v2 += ((v3 - v2) * uFrac) >> 16;
							alpha = v0 + (((v2 - v0) * (currentV & 0xffff))
									>> 16);
						}
						int existingColor;
						int existingG;
						int existingB;
						int existingR =
							(existingColor = colors[pixelIndex])
							& 0xff0000;
						existingG = existingColor & 0xff00;
						existingB = existingColor & 0xff;
						colors[pixelIndex] =
							(existingR + ((baseR - existingR) * alpha >> 8))
								& 0xff0000
							| (existingG + ((baseG - existingG) * alpha
									>> 8)) & 0xff00
							| (existingB + ((baseB - existingB) * alpha
									>> 8)) & 0xff;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * Works like drawMaskedSpans, but the coverage byte is scaled by the shade before blending.
	 * Depth is tested but not written.
	 */
	private final void drawMaskedTranslucentSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localShadeStep = shadeStep;
		float localUStep = uStep;
		float localVStep = vStep;
		int polyColor = flatColor;
		int baseR = polyColor & 0xff0000;
		int baseG = polyColor & 0xff00;
		int baseB = polyColor & 0xff;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			int currentShade = (int)(localShadeStep * subPixelOffset
									+ leftShade);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					if (currentDepth <= depth[pixelIndex]) {
						int alpha;
						if (!bilinearFilter)
							alpha = texture[(currentV >> 16) * textureWidth
								+ (currentU >> 16)] & 0xff;
						else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = currentU & 0xffff;
							int v0 = texture[texIdx] & 0xff;
							int v1 = texture[texIdx + 1] & 0xff;
							int v2
								= texture[texIdx + textureWidth] & 0xff;
							int v3
								= texture[texIdx + textureWidth + 1] & 0xff;
							v0 += ((v1 - v0) * uFrac) >> 16;
							v2 += ((v3 - v2) * uFrac) >> 16;
							alpha = v0 + (((v2 - v0) * (currentV & 0xffff))
									>> 16);
						}
						// For example, coverage 255 and shade weight 128 give a final weight of
						// 255 * 128 >> 8 = 127.
						alpha = alpha * (currentShade >> 16) >> 8;
						int existingColor;
						int existingG;
						int existingB;
						int existingR =
							(existingColor = colors[pixelIndex])
							& 0xff0000;
						existingG = existingColor & 0xff00;
						existingB = existingColor & 0xff;
						colors[pixelIndex] =
							(existingR + ((baseR - existingR) * alpha >> 8))
								& 0xff0000
							| (existingG + ((baseG - existingG) * alpha
									>> 8)) & 0xff00
							| (existingB + ((baseB - existingB) * alpha
									>> 8)) & 0xff;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentDepth += depthStep;
				currentShade += shadeStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftDepth += leftDepthStep;
			leftShade += leftShadeStep;
		}
	}

	/**
	 * Opaque texture writer. It copies the texel, or a bilinear mix of four texels, straight into
	 * the colour buffer, and it also stores depth.
	 */
	private final void drawTexturedSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					if (currentDepth <= depth[pixelIndex]) {
						// Nearest sampling copies the whole int, top byte included, into the
						// colour buffer.
						if (!bilinearFilter)
							colors[pixelIndex] =
								texture[(currentV >> 16) * textureWidth
									+ (currentU >> 16)];
						else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							// 7-bit sub-texel fractions
							int uFrac = (currentU & 0xffff) >> 9;
							int vFrac = (currentV & 0xffff) >> 9;

							// Seven bits keep each in-place product inside int range. The largest
							// red difference, 0xff0000, times 127 is 2,122,383,360, just under
							// 2^31 - 1, while 0xff0000 times 255 would not fit.
							int v0 = texture[texIdx];
							int v1 = texture[texIdx + 1];
							int v2 = texture[texIdx + textureWidth];
							int v3 = texture[texIdx + textureWidth + 1];
							int v4 = v0 & 0xff0000;
							int v5 = v2 & 0xff0000;
							// Blends along u across the top pair, then the bottom pair, then along
							// v. Each channel is blended in its own byte position and masked at
							// the end. For example, left 0, right 254 and uFrac 64 give 0 + (254 *
							// 64 >> 7) = 127.
							v4 += (((v1 & 0xff0000) - v4) * uFrac) >> 7;
							v5 += (((v3 & 0xff0000) - v5) * uFrac) >> 7;
							int fr = v4 + (((v5 - v4) * vFrac) >> 7);
							v4 = v0 & 0xff00;
							v5 = v2 & 0xff00;
							v4 += (((v1 & 0xff00) - v4) * uFrac) >> 7;
							v5 += (((v3 & 0xff00) - v5) * uFrac) >> 7;
							int fg = v4 + (((v5 - v4) * vFrac) >> 7);
							v4 = v0 & 0xff;
							v5 = v2 & 0xff;
							v4 += (((v1 & 0xff) - v4) * uFrac) >> 7;
							v5 += (((v3 & 0xff) - v5) * uFrac) >> 7;
							// The masks leave the top byte at zero here, unlike the nearest path,
							// which copies it.
							colors[pixelIndex] =
								fr & 0xff0000
									| fg & 0xff00
									| v4 + (((v5 - v4) * vFrac) >> 7)
										& 0xff;
						}
						depth[pixelIndex] = currentDepth;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * Blends the sampled texel colour over the existing pixel with the shade weight. The depth
	 * test applies, but depth is not written.
	 */
	private final void drawTexturedTranslucentSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;
		float localShadeStep = shadeStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			int currentShade = (int)(localShadeStep * subPixelOffset
									  + leftShade);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					if (currentDepth <= depth[pixelIndex]) {
						int dimming = currentShade >> 16;
						int fr, fg, fb;
						if (!bilinearFilter) {
							int col =
								texture[(currentV >> 16) * textureWidth
									+ (currentU >> 16)];
							// The channels stay in place for the blend below.
							fg = col & 0xff00;
							fb = col & 0xff;
							fr = col & 0xff0000;
						} else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = (currentU & 0xffff) >> 9;
							int vFrac = (currentV & 0xffff) >> 9;

							// This is the same bilinear scheme as drawTexturedSpans. Here v1 is
							// the texel, v2 its right neighbour, v3 the texel below and v4 the
							// texel below-right.
							int v1 = texture[texIdx];
							int v2 = texture[texIdx + 1];
							int v3 = texture[texIdx + textureWidth];
							int v4 = texture[texIdx + textureWidth + 1];
							int v5 = v1 & 0xff0000;
							int v6 = v3 & 0xff0000;
							v5 += (((v2 & 0xff0000) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff0000) - v6) * uFrac)
								>> 7;
							fr = v5 + (((v6 - v5) * vFrac) >> 7);
							v5 = v1 & 0xff00;
							v6 = v3 & 0xff00;
							v5 += (((v2 & 0xff00) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff00) - v6) * uFrac)
								>> 7;
							fg = v5 + (((v6 - v5) * vFrac) >> 7);
							v5 = v1 & 0xff;
							v6 = v3 & 0xff;
							v5 += (((v2 & 0xff) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff) - v6) * uFrac)
								>> 7;
							fb = v5 + (((v6 - v5) * vFrac) >> 7);
						}
						int existingColor;
						int existingG;
						int existingB;
						int existingR =
							(existingColor = colors[pixelIndex])
							& 0xff0000;
						existingG = existingColor & 0xff00;
						existingB = existingColor & 0xff;
						colors[pixelIndex] =
							(existingR + ((fr - existingR) * dimming >> 8))
								& 0xff0000
							| (existingG + ((fg - existingG) * dimming
									>> 8)) & 0xff00
							| (existingB + ((fb - existingB) * dimming
									>> 8)) & 0xff;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentShade += shadeStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftDepth += leftDepthStep;
			leftShade += leftShadeStep;
		}
	}

	/**
	 * Uses each texel's top byte as its own blend weight: 255 puts 255/256 of the texel colour
	 * over the existing pixel, and 0 leaves the pixel unchanged. The depth test applies, but depth
	 * is not written.
	 */
	private final void drawAlphaTexturedSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					if (currentDepth <= depth[pixelIndex]) {
						int alpha, fr, fg, fb;
						if (!bilinearFilter) {
							int col =
								texture[(currentV >> 16) * textureWidth
									+ (currentU >> 16)];
							// The unsigned >>> keeps alpha in 0..255, where a signed >> would turn
							// 0xFF into -1.
							alpha = col >>> 24;
							fg = col & 0xff00;
							fb = col & 0xff;
							fr = col & 0xff0000;
						} else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = (currentU & 0xffff) >> 9;
							int vFrac = (currentV & 0xffff) >> 9;

							int v1 = texture[texIdx];
							int v2 = texture[texIdx + 1];
							int v3 = texture[texIdx + textureWidth];
							int v4 = texture[texIdx + textureWidth + 1];
							int v5 = v1 & 0xff0000;
							int v6 = v3 & 0xff0000;
							v5 += (((v2 & 0xff0000) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff0000) - v6) * uFrac)
								>> 7;
							fr = v5 + (((v6 - v5) * vFrac) >> 7);
							v5 = v1 & 0xff00;
							v6 = v3 & 0xff00;
							v5 += (((v2 & 0xff00) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff00) - v6) * uFrac)
								>> 7;
							fg = v5 + (((v6 - v5) * vFrac) >> 7);
							v5 = v1 & 0xff;
							v6 = v3 & 0xff;
							v5 += (((v2 & 0xff) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff) - v6) * uFrac)
								>> 7;
							fb = v5 + (((v6 - v5) * vFrac) >> 7);
							// Alpha is filtered with the same u and v weights as the colour
							// channels, as a plain 0..255 value.
							int w1 = v1 >>> 24;
							int w2 = v3 >>> 24;
							w1 += (((v2 >>> 24) - w1) * uFrac) >> 7;
							w2 += (((v4 >>> 24) - w2) * uFrac) >> 7;
							alpha = w1 + (((w2 - w1) * vFrac) >> 7);
						}
						int existingColor;
						int existingG;
						int existingB;
						int existingR =
							(existingColor = colors[pixelIndex])
							& 0xff0000;
						existingG = existingColor & 0xff00;
						existingB = existingColor & 0xff;
						colors[pixelIndex] =
							(existingR + ((fr - existingR) * alpha >> 8))
								& 0xff0000
							| (existingG + ((fg - existingG) * alpha
									>> 8)) & 0xff00
							| (existingB + ((fb - existingB) * alpha
									>> 8)) & 0xff;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftDepth += leftDepthStep;
			leftShade += leftShadeStep;
		}
	}

	/**
	 * Combines texel alpha with the shade into one weight, (shade >> 16) * alpha >> 8. For
	 * example, 128 and 255 give 127. The depth test applies, but depth is not written.
	 */
	private final void drawAlphaTexturedTranslucentSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;
		float localShadeStep = shadeStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			int currentShade = (int)(localShadeStep * subPixelOffset
									  + leftShade);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					if (currentDepth <= depth[pixelIndex]) {
						int dimming = currentShade >> 16;
						int alpha, fr, fg, fb;
						if (!bilinearFilter) {
							int col =
								texture[(currentV >> 16) * textureWidth
									+ (currentU >> 16)];
							// The shade weight scales the texel's alpha before the blend, so a
							// fully opaque texel at shade weight 128 still blends at about half
							// strength.
							alpha = dimming * (col >>> 24) >> 8;
							fg = col & 0xff00;
							fb = col & 0xff;
							fr = col & 0xff0000;
						} else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = (currentU & 0xffff) >> 9;
							int vFrac = (currentV & 0xffff) >> 9;

							// Here alpha briefly holds the raw top-left texel, and v1, v2 and v3
							// are its right, lower and lower-right neighbours. alpha is replaced
							// by the real weight at the end of this block.
							alpha = texture[texIdx];
							int v1 = texture[texIdx + 1];
							int v2 = texture[texIdx + textureWidth];
							int v3 = texture[texIdx + textureWidth + 1];
							int v4 = alpha & 0xff0000;
							int v5 = v2 & 0xff0000;
							v4 += (((v1 & 0xff0000) - v4) * uFrac)
								>> 7;
							v5 += (((v3 & 0xff0000) - v5) * uFrac)
								>> 7;
							fr = v4 + (((v5 - v4) * vFrac) >> 7);
							v4 = alpha & 0xff00;
							v5 = v2 & 0xff00;
							v4 += (((v1 & 0xff00) - v4) * uFrac)
								>> 7;
							v5 += (((v3 & 0xff00) - v5) * uFrac)
								>> 7;
							fg = v4 + (((v5 - v4) * vFrac) >> 7);
							v4 = alpha & 0xff;
							v5 = v2 & 0xff;
							v4 += (((v1 & 0xff) - v4) * uFrac)
								>> 7;
							v5 += (((v3 & 0xff) - v5) * uFrac)
								>> 7;
							fb = v4 + (((v5 - v4) * vFrac) >> 7);
							int aHigh = alpha >>> 24;
							// v2 is reused for the lower-left alpha once its colour channels have
							// been read.
							v2 >>>= 24;
							aHigh += (((v1 >>> 24) - aHigh) * uFrac) >> 7;
							v2 += (((v3 >>> 24) - v2) * uFrac) >> 7;
							alpha = dimming * (aHigh
								+ (((v2 - aHigh) * vFrac) >> 7)) >> 8;
						}
						int existingColor;
						int existingG;
						int existingB;
						int existingR =
							(existingColor = colors[pixelIndex])
							& 0xff0000;
						existingG = existingColor & 0xff00;
						existingB = existingColor & 0xff;
						colors[pixelIndex] =
							(existingR + ((fr - existingR) * alpha >> 8))
								& 0xff0000
							| (existingG + ((fg - existingG) * alpha
									>> 8)) & 0xff00
							| (existingB + ((fb - existingB) * alpha
									>> 8)) & 0xff;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentShade += shadeStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftDepth += leftDepthStep;
			leftShade += leftShadeStep;
		}
	}

	/**
	 * Works like drawMaskedSpans, but the colour drawn through the coverage byte is the
	 * interpolated vertex colour instead of flatColor. The depth test applies, but depth is not
	 * written.
	 */
	private final void drawGouraudMaskedSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;
		float rStep = redStep;
		float gStep = greenStep;
		float bStep = blueStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			int currentR = (int)(rStep * subPixelOffset + leftRed);
			int currentG = (int)(gStep * subPixelOffset + leftGreen);
			int currentB = (int)(bStep * subPixelOffset + leftBlue);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					if (currentDepth <= depth[pixelIndex]) {
						int alpha;
						if (!bilinearFilter)
							alpha = texture[(currentV >> 16) * textureWidth
								+ (currentU >> 16)] & 0xff;
						else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = currentU & 0xffff;
							int v0 = texture[texIdx] & 0xff;
							int v1 = texture[texIdx + 1] & 0xff;
							int v2 = texture[texIdx + textureWidth] & 0xff;
							int v3
								= texture[texIdx + textureWidth + 1]
									& 0xff;
							v0 += ((v1 - v0) * uFrac) >> 16;
							v2 += ((v3 - v2) * uFrac) >> 16;
							alpha = v0 + (((v2 - v0) * (currentV & 0xffff))
									>> 16);
						}
						// Unpacks the 16.16 accumulators the same way as drawGouraudSpans, into
						// in-place channels for the blend.
						int tR = currentR & 0xff0000;
						int tG = (currentG >> 8) & 0xff00;
						int tB = currentB >> 16;
						int existingColor;
						int existingG;
						int existingB;
						int existingR =
							(existingColor = colors[pixelIndex])
							& 0xff0000;
						existingG = existingColor & 0xff00;
						existingB = existingColor & 0xff;
						colors[pixelIndex] =
							(existingR + ((tR - existingR) * alpha >> 8))
								& 0xff0000
							| (existingG + ((tG - existingG) * alpha
									>> 8)) & 0xff00
							| (existingB + ((tB - existingB) * alpha
									>> 8)) & 0xff;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentR += redStep;
				currentG += greenStep;
				currentB += blueStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftRed += leftRedStep;
			leftGreen += leftGreenStep;
			leftBlue += leftBlueStep;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * Scales the coverage byte by the shade weight, then blends the interpolated vertex colour
	 * over the existing pixel. The depth test applies, but depth is not written.
	 */
	private final void drawGouraudMaskedTranslucentSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;
		float rStep = redStep;
		float gStep = greenStep;
		float bStep = blueStep;
		float localShadeStep = shadeStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			int currentR = (int)(rStep * subPixelOffset + leftRed);
			int currentG = (int)(gStep * subPixelOffset + leftGreen);
			int currentB = (int)(bStep * subPixelOffset + leftBlue);
			int currentShade = (int)(localShadeStep * subPixelOffset
									  + leftShade);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					if (currentDepth <= depth[pixelIndex]) {
						int alpha;
						if (!bilinearFilter)
							alpha = texture[(currentV >> 16) * textureWidth
								+ (currentU >> 16)] & 0xff;
						else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = currentU & 0xffff;
							int v0 = texture[texIdx] & 0xff;
							int v1 = texture[texIdx + 1] & 0xff;
							int v2 = texture[texIdx + textureWidth] & 0xff;
							int v3
								= texture[texIdx + textureWidth + 1]
									& 0xff;
							v0 += ((v1 - v0) * uFrac) >> 16;
							v2 += ((v3 - v2) * uFrac) >> 16;
							alpha = v0 + (((v2 - v0) * (currentV & 0xffff))
									>> 16);
						}
						// Shade and coverage both reduce the contribution. For example, coverage
						// 200 and shade weight 128 give 200 * 128 >> 8 = 100.
						alpha = alpha * (currentShade >> 16) >> 8;
						int tR = currentR & 0xff0000;
						int tG = (currentG >> 8) & 0xff00;
						int tB = currentB >> 16;
						int existingColor;
						int existingG;
						int existingB;
						int existingR =
							(existingColor = colors[pixelIndex])
							& 0xff0000;
						existingG = existingColor & 0xff00;
						existingB = existingColor & 0xff;
						colors[pixelIndex] =
							(existingR + ((tR - existingR) * alpha >> 8))
								& 0xff0000
							| (existingG + ((tG - existingG) * alpha
									>> 8)) & 0xff00
							| (existingB + ((tB - existingB) * alpha
									>> 8)) & 0xff;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentR += redStep;
				currentG += greenStep;
				currentB += blueStep;
				currentShade += shadeStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftRed += leftRedStep;
			leftGreen += leftGreenStep;
			leftBlue += leftBlueStep;
			leftShade += leftShadeStep;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * Opaque writer that modulates the texel by the interpolated vertex colour, one channel at a
	 * time, and stores depth.
	 */
	private final void drawGouraudTexturedSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;
		float rStep = redStep;
		float gStep = greenStep;
		float bStep = blueStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			int currentR = (int)(rStep * subPixelOffset + leftRed);
			int currentG = (int)(gStep * subPixelOffset + leftGreen);
			int currentB = (int)(bStep * subPixelOffset + leftBlue);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					if (currentDepth <= depth[pixelIndex]) {
						int fr, fg, fb;
						if (!bilinearFilter) {
							int col =
								texture[(currentV >> 16) * textureWidth
									+ (currentU >> 16)];
							fr = col & 0xff0000;
							fg = col & 0xff00;
							fb = col & 0xff;
						} else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = (currentU & 0xffff) >> 9;
							int vFrac = (currentV & 0xffff) >> 9;

							int v1 = texture[texIdx];
							int v2 = texture[texIdx + 1];
							int v3 = texture[texIdx + textureWidth];
							int v4 = texture[texIdx + textureWidth + 1];
							int v5 = v1 & 0xff0000;
							int v6 = v3 & 0xff0000;
							v5 += (((v2 & 0xff0000) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff0000) - v6) * uFrac)
								>> 7;
							fr = v5 + (((v6 - v5) * vFrac) >> 7);
							v5 = v1 & 0xff00;
							v6 = v3 & 0xff00;
							v5 += (((v2 & 0xff00) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff00) - v6) * uFrac)
								>> 7;
							fg = v5 + (((v6 - v5) * vFrac) >> 7);
							v5 = v1 & 0xff;
							v6 = v3 & 0xff;
							v5 += (((v2 & 0xff) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff) - v6) * uFrac)
								>> 7;
							fb = v5 + (((v6 - v5) * vFrac) >> 7);
						}
						// Each channel is multiplied in place by its light's integer part
						// (1..254), and only the product's top byte is kept. Red's product is
						// masked to bits 24..31, green's to 16..23, and blue's stays in bits
						// 0..15. Then >> 8 moves all three down one byte. For example, texel red
						// 128 times light 254 gives 0x7F000000, which becomes red 0x7F.
						colors[pixelIndex] =
							(fr * (currentR >> 16) & ~0xffffff
							| fg * (currentG >> 16) & 0xff0000
							| fb * (currentB >> 16)) >> 8;
						depth[pixelIndex] = currentDepth;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentR += redStep;
				currentG += greenStep;
				currentB += blueStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftRed += leftRedStep;
			leftGreen += leftGreenStep;
			leftBlue += leftBlueStep;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * Modulates the texel by the interpolated vertex colour, then blends the result over the
	 * existing pixel with the shade weight. Depth is not written.
	 */
	private final void drawGouraudTexturedTranslucentSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;
		float rStep = redStep;
		float gStep = greenStep;
		float bStep = blueStep;
		float localShadeStep = shadeStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			int currentR = (int)(rStep * subPixelOffset + leftRed);
			int currentG = (int)(gStep * subPixelOffset + leftGreen);
			int currentB = (int)(bStep * subPixelOffset + leftBlue);
			int currentShade = (int)(localShadeStep * subPixelOffset
									  + leftShade);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					// This test is strict, unlike in most writers, so a pixel already at exactly
					// this depth is left alone.
					if (currentDepth < depth[pixelIndex]) {
						int fr, fg, fb;
						if (!bilinearFilter) {
							int col =
								texture[(currentV >> 16) * textureWidth
									+ (currentU >> 16)];
							// Channels are brought down to plain 0..255 values here, because the
							// modulation below multiplies by the full 16.16 accumulator.
							fr = (col & 0xff0000) >> 16;
							fg = (col & 0xff00) >> 8;
							fb = col & 0xff;
						} else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = (currentU & 0xffff) >> 9;
							int vFrac = (currentV & 0xffff) >> 9;

							int v1 = texture[texIdx];
							int v2 = texture[texIdx + 1];
							int v3 = texture[texIdx + textureWidth];
							int v4 = texture[texIdx + textureWidth + 1];
							int v5 = v1 & 0xff0000;
							int v6 = v3 & 0xff0000;
							v5 += (((v2 & 0xff0000) - v5) * uFrac) >> 7;
							v6 += (((v4 & 0xff0000) - v6) * uFrac) >> 7;
							fr = (v5 + (((v6 - v5) * vFrac) >> 7)) >> 16;
							v5 = v1 & 0xff00;
							v6 = v3 & 0xff00;
							v5 += (((v2 & 0xff00) - v5) * uFrac) >> 7;
							v6 += (((v4 & 0xff00) - v6) * uFrac) >> 7;
							fg = (v5 + (((v6 - v5) * vFrac) >> 7)) >> 8;
							v5 = v1 & 0xff;
							v6 = v3 & 0xff;
							v5 += (((v2 & 0xff) - v5) * uFrac) >> 7;
							v6 += (((v4 & 0xff) - v6) * uFrac) >> 7;
							fb = v5 + (((v6 - v5) * vFrac) >> 7);
						}
						// tex * currentR equals tex * light * 65536, which can exceed 2^31 (255 *
						// 254 * 65536 is about 4.24e9) but not 2^32, so the unsigned >>> still
						// gives the right bits. The shifts of 8, 16 and 24 leave tex * light / 256
						// in the red, green and blue bytes respectively.
						fr = fr * currentR >>> 8;
						fg = fg * currentG >>> 16;
						fb = fb * currentB >>> 24;
						int dimming = currentShade >> 16;
						int existingColor;
						int existingG;
						int existingB;
						int existingR =
							(existingColor = colors[pixelIndex])
							& 0xff0000;
						existingG = existingColor & 0xff00;
						existingB = existingColor & 0xff;
						colors[pixelIndex] =
							(existingR + ((fr - existingR) * dimming >> 8))
								& 0xff0000
							| (existingG + ((fg - existingG) * dimming >> 8))
								& 0xff00
							| (existingB + ((fb - existingB) * dimming >> 8))
								& 0xff;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentR += redStep;
				currentG += greenStep;
				currentB += blueStep;
				currentShade += shadeStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftRed += leftRedStep;
			leftGreen += leftGreenStep;
			leftBlue += leftBlueStep;
			leftShade += leftShadeStep;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * Modulates the texel by the vertex colour like the translucent Gouraud-textured writer, then
	 * blends using the texel's own alpha. The depth test applies, but depth is not written.
	 */
	private final void drawGouraudAlphaTexturedSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;
		float rStep = redStep;
		float gStep = greenStep;
		float bStep = blueStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			int currentR = (int)(rStep * subPixelOffset + leftRed);
			int currentG = (int)(gStep * subPixelOffset + leftGreen);
			int currentB = (int)(bStep * subPixelOffset + leftBlue);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					if (currentDepth <= depth[pixelIndex]) {
						int fr, fg, fb, a;
						if (!bilinearFilter) {
							int col =
								texture[(currentV >> 16) * textureWidth
									+ (currentU >> 16)];
							// The unsigned shift keeps alpha in 0..255, so a texel with alpha 0
							// leaves the pixel unchanged even though its id is still written.
							a = col >>> 24;
							fr = (col & 0xff0000) >> 16;
							fg = (col & 0xff00) >> 8;
							fb = col & 0xff;
						} else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = (currentU & 0xffff) >> 9;
							int vFrac = (currentV & 0xffff) >> 9;

							int v1 = texture[texIdx];
							int v2 = texture[texIdx + 1];
							int v3 = texture[texIdx + textureWidth];
							int v4 = texture[texIdx + textureWidth + 1];
							int v5 = v1 & 0xff0000;
							int v6 = v3 & 0xff0000;
							v5 += (((v2 & 0xff0000) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff0000) - v6) * uFrac)
								>> 7;
							fr = (v5 + (((v6 - v5) * vFrac) >> 7)) >> 16;
							v5 = v1 & 0xff00;
							v6 = v3 & 0xff00;
							v5 += (((v2 & 0xff00) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff00) - v6) * uFrac)
								>> 7;
							fg = (v5 + (((v6 - v5) * vFrac) >> 7)) >> 8;
							v5 = v1 & 0xff;
							v6 = v3 & 0xff;
							v5 += (((v2 & 0xff) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff) - v6) * uFrac)
								>> 7;
							fb = v5 + (((v6 - v5) * vFrac) >> 7);
							int aHigh = v1 >>> 24;
							int aLow = v3 >>> 24;
							aHigh += (((v2 >>> 24) - aHigh) * uFrac)
								>> 7;
							aLow += (((v4 >>> 24) - aLow) * uFrac) >> 7;
							a = aHigh + (((aLow - aHigh) * vFrac) >> 7);
						}
						// This is the same unsigned modulation as in
						// drawGouraudTexturedTranslucentSpans, leaving each channel in its own
						// byte for the alpha blend.
						fr = fr * currentR >>> 8;
						fg = fg * currentG >>> 16;
						fb = fb * currentB >>> 24;
						int existingColor;
						int existingG;
						int existingB;
						int existingR =
							(existingColor = colors[pixelIndex])
								& 0xff0000;
						existingG = existingColor & 0xff00;
						existingB = existingColor & 0xff;
						colors[pixelIndex] =
							(existingR + ((fr - existingR) * a >> 8)) & 0xff0000
							| (existingG + ((fg - existingG) * a >> 8))
								& 0xff00
							| (existingB + ((fb - existingB) * a >> 8))
								& 0xff;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentR += redStep;
				currentG += greenStep;
				currentB += blueStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftRed += leftRedStep;
			leftGreen += leftGreenStep;
			leftBlue += leftBlueStep;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * The blend weight is the shade weight times texel alpha over 256, and the colour is the texel
	 * modulated by the vertex colour. Depth is not written.
	 */
	private final void drawGouraudAlphaTexturedTranslucentSpans(float deltaLeftX, float deltaRightX,
			int yStart, int yEnd) {
		int rowOffset = yStart * viewWidth;
		int rowLimit = yEnd * viewWidth;
		int pId = polygonId;
		float localUStep = uStep;
		float localVStep = vStep;
		float rStep = redStep;
		float gStep = greenStep;
		float bStep = blueStep;
		float localShadeStep = shadeStep;

		while (rowOffset < rowLimit) {
			int xStart;
			if ((xStart = (int)(leftX + 0.5f)) < 0) xStart = 0;
			int xEnd;
			if ((xEnd = (int)(rightX + 0.5f)) > viewWidth) xEnd = viewWidth;
			float subPixelOffset = xStart + 0.5f - leftX;
			int currentU = (int)(localUStep * subPixelOffset + leftU);
			int currentV = (int)(localVStep * subPixelOffset + leftV);
			int currentR = (int)(rStep * subPixelOffset + leftRed);
			int currentG = (int)(gStep * subPixelOffset + leftGreen);
			int currentB = (int)(bStep * subPixelOffset + leftBlue);
			int currentShade = (int)(localShadeStep * subPixelOffset
									  + leftShade);
			float currentDepth = depthStep * subPixelOffset + leftDepth;
			int xLimit = xEnd + rowOffset;
			
			for (int pixelIndex = xStart + rowOffset; pixelIndex < xLimit;
					pixelIndex++) {
				try {
					// As in the other translucent Gouraud-textured writer, this test is strict, so
					// an equal depth does not draw.
					if (currentDepth < depth[pixelIndex]) {
						// alpha starts as the shade weight, and both sampling branches then
						// multiply it by the texel's alpha.
						int alpha = currentShade >> 16;
						int fr, fg, fb;
						if (!bilinearFilter) {
							int col =
								texture[(currentV >> 16) * textureWidth
									+ (currentU >> 16)];
							alpha = (alpha * (col >>> 24)) >> 8;
							fr = (col & 0xff0000) >> 16;
							fg = (col & 0xff00) >> 8;
							fb = col & 0xff;
						} else {
							int texIdx = (currentV >> 16) * textureWidth
								+ (currentU >> 16);
							int uFrac = (currentU & 0xffff) >> 9;
							int vFrac = (currentV & 0xffff) >> 9;

							int v1 = texture[texIdx];
							int v2 = texture[texIdx + 1];
							int v3 = texture[texIdx + textureWidth];
							int v4 = texture[texIdx + textureWidth + 1];
							int v5 = v1 & 0xff0000;
							int v6 = v3 & 0xff0000;
							v5 += (((v2 & 0xff0000) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff0000) - v6) * uFrac)
								>> 7;
							fr = (v5 + (((v6 - v5) * vFrac) >> 7)) >> 16;
							v5 = v1 & 0xff00;
							v6 = v3 & 0xff00;
							v5 += (((v2 & 0xff00) - v5) * uFrac)
								>> 7;
							v6 += (((v4 & 0xff00) - v6) * uFrac)
								>> 7;
							fg = (v5 + (((v6 - v5) * vFrac) >> 7)) >> 8;
							v5 = v1 & 0xff;
							v6 = v3 & 0xff;
							v5 += (((v2 & 0xff) - v5) * uFrac) >> 7;
							v6 += (((v4 & 0xff) - v6) * uFrac) >> 7;
							fb = v5 + (((v6 - v5) * vFrac) >> 7);
							int wAlpha = v1 >>> 24;
							int wAlphaLow = v3 >>> 24;
							wAlpha += (((v2 >>> 24) - wAlpha) * uFrac)
								>> 7;
							wAlphaLow += (((v4 >>> 24) - wAlphaLow) * uFrac)
								>> 7;
							alpha = alpha * (wAlpha
								+ (((wAlphaLow - wAlpha) * vFrac) >> 7)) >> 8;
						}
						fr = fr * currentR >>> 8;
						fg = fg * currentG >>> 16;
						fb = fb * currentB >>> 24;
						int existingColor;
						int existingG;
						int existingB;
						int existingR =
							(existingColor = colors[pixelIndex])
								& 0xff0000;
						existingG = existingColor & 0xff00;
						existingB = existingColor & 0xff;
						colors[pixelIndex] =
							(existingR + ((fr - existingR) * alpha >> 8)) & 0xff0000
								| (existingG + ((fg - existingG) * alpha >> 8))
									& 0xff00
								| (existingB + ((fb - existingB) * alpha >> 8))
									& 0xff;
						ids[pixelIndex] = pId;
					}
				} catch (Exception e) {}
				currentU += uStep;
				currentV += vStep;
				currentR += redStep;
				currentG += greenStep;
				currentB += blueStep;
				currentShade += shadeStep;
				currentDepth += depthStep;
			}
			rowOffset += viewWidth;
			leftX += deltaLeftX;
			rightX += deltaRightX;
			leftU += leftUStep;
			leftV += leftVStep;
			leftRed += leftRedStep;
			leftGreen += leftGreenStep;
			leftBlue += leftBlueStep;
			leftShade += leftShadeStep;
			leftDepth += leftDepthStep;
		}
	}

	/**
	 * Allocates three entries per per-vertex array, one for each vertex, and binds to the owner.
	 * reset() then reads the owner's size and buffers immediately, so the owner needs them in
	 * place before the first draw, and reset() must run again if it replaces them.
	 */
	public PolygonRasterizer(RenderContext owner) {
		vertexX = new float[3];
		vertexY = new float[3];
		vertexZ = new float[3];
		texU = new float[3];
		texV = new float[3];
		fixedRed = new float[3];
		fixedGreen = new float[3];
		fixedBlue = new float[3];
		fixedShade = new float[3];
		this.owner = owner;
		reset();
	}

	/**
	 * Packed 0xRRGGBB pixels, row-major with stride viewWidth. Every writer writes them, and the
	 * blending writers also read them.
	 */
	private int[] colors;
	/**
	 * Receives polygonId for every pixel any writer draws, including translucent and fully
	 * transparent ones.
	 */
	private int[] ids;
	/**
	 * Texels of the bound texture, row-major with stride textureWidth, sampled with 16.16
	 * coordinates.
	 */
	private int[] texture;
	/**
	 * Per-pixel depth, where a smaller value is nearer. Only the opaque flat, Gouraud, textured
	 * and Gouraud-textured writers write it, and all writers read it.
	 */
	private float[] depth;
	private int viewWidth;
	private int viewHeight;
	private int textureWidth;
	private int textureHeight;
	/**
	 * textureWidth - 1 and textureHeight - 1, which map a 0..1 coordinate from the first texel to
	 * the last.
	 */
	private float textureScaleX;
	private float textureScaleY;
	/**
	 * Left and right edge x for the current row. Both calls for a triangle share them, and the
	 * writers advance them one row at a time.
	 */
	private float leftX;
	private float rightX;
	/**
	 * Attribute values on the left edge at the current row. Together with the x-gradients they
	 * give the value at every pixel of the row.
	 */
	private float leftU;
	private float leftV;
	private float leftRed;
	private float leftGreen;
	private float leftBlue;
	private float leftDepth;
	private float leftShade;
	/**
	 * Per-row changes of the left-edge values, set for whichever edge is currently on the left.
	 */
	private float leftDepthStep;
	private float leftUStep;
	private float leftVStep;
	private float leftRedStep;
	private float leftGreenStep;
	private float leftBlueStep;
	private float leftShadeStep;
	/**
	 * The y distance from an edge's start vertex to the first row centre it serves. The int
	 * rowOffset inside each writer is a separate local that holds a pixel index.
	 */
	private float rowOffset;
	/**
	 * The x change per row along the top-to-bottom edge, fixed for the whole triangle.
	 */
	private float longStep;
	/**
	 * The x change per row along the top-to-middle edge, replaced by the middle-to-bottom edge's
	 * value before the lower half.
	 */
	private float shortStep;
	private float lowerDy;
	/**
	 * Positions in caller order, filled by setVertexColors.
	 */
	private float[] vertexX;
	private float[] vertexY;
	private float[] vertexZ;
	private float[] texU;
	private float[] texV;
	/**
	 * 16.16 colour and shade per vertex in caller order, with an integer part from 1 to 254 for
	 * inputs 0..1.
	 */
	private float[] fixedRed;
	private float[] fixedGreen;
	private float[] fixedBlue;
	private float[] fixedShade;
	/**
	 * Indices into the per-vertex arrays after sorting by y, so top <= mid <= bottom.
	 */
	private int topIndex;
	private int midIndex;
	private int botIndex;
	/**
	 * Per-vertex attributes copied in sorted order, filled only when the matching flag is set.
	 */
	private float redTop;
	private float redMid;
	private float redBot;
	private float greenTop;
	private float greenMid;
	private float greenBot;
	private float blueTop;
	private float blueMid;
	private float blueBot;
	private float uTop;
	private float uMid;
	private float uBot;
	private float vTop;
	private float vMid;
	private float vBot;
	private float shadeTop;
	private float shadeMid;
	private float shadeBot;
	private float longDx;
	/**
	 * midDy is the y distance from the top to the middle vertex, and longDy the distance from top
	 * to bottom. longDy is positive whenever rows are drawn.
	 */
	private float midDy;
	private float longDy;
	/**
	 * The signed x distance from the middle vertex to the long edge at the middle vertex's y. It
	 * is negative when the middle vertex lies right of the long edge.
	 */
	private float denom;
	/**
	 * Attribute differences from the top vertex to the middle vertex (MidDiff) and to the bottom
	 * vertex (BotDiff).
	 */
	private float depthMidDiff;
	private float depthBotDiff;
	private float shadeMidDiff;
	private float shadeBotDiff;
	private float redMidDiff;
	private float redBotDiff;
	private float greenMidDiff;
	private float greenBotDiff;
	private float blueMidDiff;
	private float blueBotDiff;
	private float uBotDiff;
	private float vBotDiff;
	private float uMidDiff;
	private float vMidDiff;
	private float splitRatio;
	/**
	 * Per-pixel x-gradients in 16.16, truncated to int. The writers add them to int accumulators
	 * on each column.
	 */
	private int shadeStep;
	private int redStep;
	private int greenStep;
	private int blueStep;
	private int uStep;
	private int vStep;
	private float depthStep;
	/**
	 * 0xRRGGBB from vertex 0. The flat writers paint it, and the masked writers use it as their
	 * base colour.
	 */
	private int flatColor;
	/**
	 * Written to the id buffer for every drawn pixel. The caller sets it, and reset() leaves it
	 * unchanged.
	 */
	public int polygonId;
	// bit flags: 1 vertex colors, 2/4/8 texture kind, 16 translucency
	public int drawMode;
	/**
	 * These three flags choose which interpolants rasterizeTriangle sets up, while drawMode alone
	 * chooses the writer.
	 */
	public boolean hasTexture;
	public boolean hasShading;
	public boolean hasVertexColors;
	/**
	 * Source of the buffers, the viewport size and the filter setting.
	 */
	private RenderContext owner;
	/**
	 * Set by the caller, like polygonId: when true, triangles whose vertices run clockwise on
	 * screen (y down), a negative cross product, are dropped.
	 */
	public boolean cullBackFaces;
	/**
	 * Copied from the owner by setTexture. When true, the textured writers read each texel's right
	 * and lower neighbours too.
	 */
	private boolean bilinearFilter;
	/**
	 * Set during the upper-half setup and read by the lower half to decide which edge restarts at
	 * the middle vertex.
	 */
	private boolean longOnRight;
}
