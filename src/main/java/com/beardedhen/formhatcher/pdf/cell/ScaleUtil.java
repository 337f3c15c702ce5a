package com.beardedhen.formhatcher.pdf.cell;

/**
 * Scales a size down by a fixed factor
 */
public class ScaleUtil {

	private static final float scaleFactor = 1.5F;

	/**
	 * Divides by 1.5, so a size of 30 becomes 20 and 0 stays 0.
	 */
	public static float scaleDown(float size) {
		return size / scaleFactor;
	}
}
