/*
 * Reads EXIF metadata from a StreamSource and turns GPS altitude and other rational tags into
 * doubles. When a tag is missing or malformed, the caller's default is used.
 */
package app.media;

import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import app.util2.StreamSource;

import java.io.IOException;
import java.io.InputStream;

public class ExifHelper {
	public static ExifInterface readExif(StreamSource source) throws IOException {
		// A new stream is opened on each call and closed once ExifInterface has parsed it.
		try (InputStream in = source.read()) {
			return new ExifInterface(in);
		} catch (RuntimeException | StackOverflowError | OutOfMemoryError e) {			
			// EXIF parsing can fail with unchecked exceptions and errors, so all of them are reported as IOException.
			Log.w("acme.files", "Android failed to perform EXIF analysis on image." + e);
			throw new IOException(e);
		}
	}

	public static double getAltitude(ExifInterface exif, double defaultValue) {
		double altitude = ExifHelper.getGpsRational(exif, ExifInterface.TAG_GPS_ALTITUDE, -1);
		int altitudeRef = exif.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF, -1);
		// The -1 defaults mark a missing tag, so both tags must be present. A ref of 1 means below
		// sea level: "1500/10" with ref 1 gives -150.0.
		if (altitude >= 0 && altitudeRef >= 0) {
			if (altitudeRef == 1)
				altitude = -altitude;
		} else {
			altitude = defaultValue;
		}
		return altitude;
	}
	
	public static double getGpsRational(ExifInterface exif, String propertyName, double defaultValue) {
		String s = exif.getAttribute(propertyName);
		if (s == null)
			return defaultValue;
		double div;
		double value;
		double result;
		try {
			// Expects "numerator/denominator". No slash, a zero denominator or an unparsable part
			// returns defaultValue.
			int px = s.indexOf("/");
			if (px == -1)
				return defaultValue;

			String numExpr = s.substring(0, px);
			String divExpr = s.substring(px + 1);
			div = Double.parseDouble(divExpr);
			if (div == 0)
				return defaultValue;

			value = Double.parseDouble(numExpr);
			result = value / div;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
		return result;
	}
}
