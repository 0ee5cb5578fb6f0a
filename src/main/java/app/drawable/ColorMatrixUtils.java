/*
 * Builds a ColorFilter from a ColorMatrix that first rotates hue and then scales color saturation.
 * Each step post-concatenates its own matrix onto the shared one, so a later step acts on the
 * output of the earlier one, and a zero amount leaves the matrix untouched.
 */
package app.drawable;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorMatrixUtils {

	
	private final static double[] levelTable = { 0, 0.01, 0.02, 0.04, 0.05, 0.06,
		0.07, 0.08, 0.1, 0.11, 0.12, 0.14, 0.15, 0.16, 0.17, 0.18, 0.20,
		0.21, 0.22, 0.24, 0.25, 0.27, 0.28, 0.30, 0.32, 0.34, 0.36, 0.38,
		0.40, 0.42, 0.44, 0.46, 0.48, 0.5, 0.53, 0.56, 0.59, 0.62, 0.65,
		0.68, 0.71, 0.74, 0.77, 0.80, 0.83, 0.86, 0.89, 0.92, 0.95, 0.98,
		1.0, 1.06, 1.12, 1.18, 1.24, 1.30, 1.36, 1.42, 1.48, 1.54, 1.60,
		1.66, 1.72, 1.78, 1.84, 1.90, 1.96, 2.0, 2.12, 2.25, 2.37, 2.50,
		2.62, 2.75, 2.87, 3.0, 3.2, 3.4, 3.6, 3.8, 4.0, 4.3, 4.7, 4.9, 5.0,
		5.5, 6.0, 6.5, 6.8, 7.0, 7.3, 7.5, 7.8, 8 , 8.4, 8.7, 9, 9.4, 9.6,
		9.8, 10.0 };
	
	private static void applyHueRotate(ColorMatrix matrix, float value) {
		// Degrees are clamped to -180..180 and turned into radians, so 90 gives pi/2 and 400 acts
		// like 180.
		float v = clamp(value, 180.f) / 180.f * (float) Math.PI;
		if (v == 0) {
			return;
		}

		float cosVal = (float) Math.cos(v);
		float sinVal = (float) Math.sin(v);

		float a00 = 0.213f + cosVal * 0.787f + sinVal * -0.213f;
		float a01 = 0.715f + cosVal * -0.715f + sinVal * -0.715f;
		float a02 = 0.072f + cosVal * -0.072f + sinVal * 0.928f;
		float a10 = 0.213f + cosVal * -0.213f + sinVal * 0.143f;
		float a11 = 0.715f + cosVal * 0.28500003f + sinVal * 0.140f;
		float a12 = 0.072f + cosVal * -0.072f + sinVal * -0.283f;
		float a20 = 0.213f + cosVal * -0.213f + sinVal * -0.787f;
		float a21 = 0.715f + cosVal * -0.715f + sinVal * 0.715f;
		float a22 = 0.072f + cosVal * 0.928f + sinVal * 0.072f;

		float[] cm = new float[] {//
		a00, a01, a02, 0, 0,//
				a10, a11, a12, 0, 0,//
				a20, a21, a22, 0, 0,//
				0, 0, 0, 1, 0,//
		};
		ColorMatrix m = new ColorMatrix(cm);
		matrix.postConcat(m);
	}
	
	private static void applySepia(ColorMatrix matrix, float val) {
		// The amount is clamped to -100..100, and positive values are tripled before dividing by
		// 100, so 50 gives s = 2.5 while -50 gives s = 0.5.
		val = clamp(val, 100);
		if (val==0)
			return;
		if (val > 0) {
			val *= 3.f;
		}
		val /= 100f;
		float s = 1.f + val;
		float si = 1.f - s;
		val = 0.3086f * si;
		float sdv = 0.6094f * si;
		float sdb = 0.082f * si;
		// Every row sums to si + s, which is 1, so grays stay gray; s = 0 (amount -100) makes all
		// rows equal and yields grayscale.
		float[] cm = new float[] {//
				val + s, sdv, sdb, 0, 0,//
				val, sdv + s, sdb, 0, 0,//
				val, sdv, sdb + s, 0, 0,//
				0, 0, 0, 1, 0,//
		};
		ColorMatrix m = new ColorMatrix(cm);
		matrix.postConcat(m);
	}
	
	private static float clamp(float x, float max) {
		return Math.min(max, Math.max(-max, x));
		
	}
	public static ColorFilter createColorFilter(int hue, int sepia) {
		ColorMatrix matrix = new ColorMatrix();
		applyHueRotate(matrix, hue);
		applySepia(matrix, sepia);
		return new ColorMatrixColorFilter(matrix);
	}

	
}
