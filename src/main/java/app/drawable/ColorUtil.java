package app.drawable;

public class ColorUtil {
	/**
	 * Interpolates between two colours of the same packing. Interpolation is
	 * performed in direct packed int form. Alpha channel interpolation is
	 * optional.
	 * 
	 * @param first
	 *            The first colour packed as a native int e.g. 0xAARRGGBB.
	 * @param second
	 *            The second colour packed as a native int e.g. 0xAARRGGBB.
	 * @param fraction
	 *            The fraction from the first to the second colour.
	 * @param interpolateAlpha
	 *            Whether the alpha component should be interpolated.
	 * @return The interpolated colour
	 */
	public static int interpolate(int first, int second, float fraction,
			boolean interpolateAlpha) {
		// >> binds tighter than &, and the outer 0xff mask drops the sign bits that the arithmetic
		// shift copies in for alpha 0x80 or above.
		int firstA = 0xff & (first & 0xff000000) >> 24;
		int firstR = 0xff & (first & 0x00ff0000) >> 16;
		int firstG = 0xff & (first & 0x0000ff00) >> 8;
		int firstB = 0xff & (first & 0x000000ff);
		int secondA = 0xff & (second & 0xff000000) >> 24;
		int secondR = 0xff & (second & 0x00ff0000) >> 16;
		int secondG = 0xff & (second & 0x0000ff00) >> 8;
		int secondB = 0xff & (second & 0x000000ff);

		// Channels are truncated, e.g. red 0 to 255 at fraction 0.2 gives 51. Fraction is expected
		// within 0..1, otherwise a channel can leave 0..255 and run into its neighbour's bits.
		int alpha = (interpolateAlpha ? (int) (firstA + fraction * (secondA - firstA))
				: firstA) << 24;
		int red = (int) (firstR + fraction * (secondR - firstR)) << 16;
		int green = (int) (firstG + fraction * (secondG - firstG)) << 8;
		int blue = (int) (firstB + fraction * (secondB - firstB));

		return (alpha | red | green | blue);
	}

	/** Scales an alpha value by the given factor. */
	public static int scaleAlpha(int rgb, int factor) {
		// >>> keeps alpha unsigned. The factor is on a 0..255 scale, e.g. alpha 255 with factor
		// 128 gives 128.
		int a = (rgb >>> 24) * factor / 255;
		return (a << 24) | (rgb & 0xffffff);
	}

	/**
	 * Approximates a colour's brightness as the plain average of its RGB
	 * channels.
	 */
	public static int averageChannel(int packedColour) {
		int r = (packedColour & 0xff0000) >> 16;
		int g = (packedColour & 0xff00) >> 8;
		int b = (packedColour & 0xff);
		// Integer division truncates; white gives 255.
		return (r + g + b) / 3;
	}

	/**
	 * Approximates a colour's brightness as the square root of its channel
	 * average times its largest channel.
	 */
	public static int perceivedBrightness(int packedColour) {
		int r = (packedColour & 0xff0000) >> 16;
		int g = (packedColour & 0xff00) >> 8;
		int b = (packedColour & 0xff);
		// Pure red gives sqrt(85 * 255), which is 147.
		int maxChannel = Math.max(Math.max(r, g), b);
		return (int) Math.sqrt((r + g + b) / 3.0f * maxChannel);
	}

	/**
	 * Picks a colour by comparing the {@linkplain #averageChannel(int) average
	 * channel} of both colours.
	 * 
	 * @param colour0
	 *            the first colour
	 * @param colour1
	 *            the second colour
	 * @param pickBrightest
	 *            whether to select a colour based on brightness
	 * @return if <code>pickBrightest</code> is <code>true</code> the brighter
	 *         colour, otherwise the darker colour
	 */
	public static int pickByBrightness(int colour0, int colour1,
			boolean pickBrightest) {
		int b0 = averageChannel(colour0);
		int b1 = averageChannel(colour1);
		// On equal brightness both branches return colour1.
		return pickBrightest ? (b0 <= b1 ? colour1 : colour0) : (b0 >= b1 ? colour1
				: colour0);
	}

	/**
	 * Hue values are in degrees in the range 0 to 360 seperating the colours
	 * making up the colour wheel. Saturation and value (i.e. lightness) values
	 * are in the range 0 to 1.
	 */

	public static int hsvToArgb(float hue, float saturation, float value) {
		// Alpha is always opaque. Hue / 60 selects one of six sectors, and f is the position
		// inside it. For example, hue 120 with saturation 1 and value 1 gives 0xff00ff00.
		final int K = 255;
		float p, q, t;
		int alpha = (0xff);
		float red = 0;
		float green = 0;
		float blue = 0;

		if (saturation == 0) {
			red = green = blue = value;
		} else {
			hue = hue / 60;
			int i = (int) Math.floor(hue);
			float f = hue - i;
			p = (1 - saturation) * value;
			q = (1 - saturation * f) * value;
			t = (1 - saturation * (1 - f)) * value;
			switch (i) {
			case 0:
			case 6:
				red = value;
				green = t;
				blue = p;
				break;

			case 1:
				red = q;
				green = value;
				blue = p;
				break;

			case 2:
				red = p;
				green = value;
				blue = t;
				break;

			case 3:
				red = p;
				green = q;
				blue = value;
				break;

			case 4:
				red = t;
				green = p;
				blue = value;
				break;

			case 5:
			default:
				red = value;
				green = p;
				blue = q;
				break;

			}
		}

		// The mask keeps each rounded channel inside its own byte.
		return ((alpha << 24) | ((Math.round(red * K) & 0xff) << 16)
				| ((Math.round(green * K) & 0xff) << 8) | (Math.round(blue * K) & 0xff));
	}

	/**
	 * @param fractionAlpha
	 *            a value between 0 and 1 representing the number of times the
	 *            alpha compontent should be scaled.
	 * @return the resulting scaled alpha of <code>packedColour</code>
	 */

	public static int scaleAlphaByFraction(int packedColour, float fractionAlpha) {
		// The mask removes the sign extension of >>. For example, alpha 0xff at fraction 0.5
		// becomes 127.
		int alpha = 0xFF & (packedColour >> 24);
		int downshiftAlpha = (int) (alpha * fractionAlpha);
		return ((downshiftAlpha << 24) | (packedColour & 0xffffff));
	}

	/**
	 * Replaces the specified colour's alpha channel with the specified value.
	 * 
	 * @param packedColour
	 *            a 32-bit packed colour in native int form e.g. 0xAARRGGBB
	 * @param alpha
	 *            the new alpha level (0x00 to 0xFF)
	 * @return <code>packedColour</code> with a new alpha channel level
	 */
	public static int replaceAlpha(int packedColour, int alpha) {
		// Bits of alpha above the low byte are shifted out of the int.
		return (0xffffff & packedColour) | (alpha << 24);
	}

	/**
	 * Blends a colour over a background colour, using the colour's alpha as
	 * the blend fraction.
	 * 
	 * @param bg
	 *            the background colour in native form
	 * @param packedColour
	 *            a 32-bit packed colour in native int form
	 * @return the blended colour, keeping the background's alpha.
	 */

	public static int blend(int bg, int packedColour) {
		// Colour alpha becomes the fraction, e.g. 0x80 gives about 0.5. The result keeps bg's
		// alpha because alpha is not interpolated.
		int ca = packedColour >>> 24;
		return interpolate(bg, packedColour, ca / 255f, false);
	}

	/**
	 * Both inputs are clamped to 0..255. For example, gray 0x80 with alpha 300 gives 0xff808080.
	 */
	public static int grayWithAlpha(int gray, int alpha) {
		int c = Math.min(alpha, 0xff);
		c = Math.max(0, c);
		int g = Math.max(0, Math.min(gray, 0xff));
		c = (c << 8) + g;
		c = (c << 8) + g;
		c = (c << 8) + g;
		return c;
	}
}
