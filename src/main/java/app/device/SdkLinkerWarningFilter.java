package app.device;

import android.util.Log;

import app.error.IdGenerator;
import app.core3.StorageCompat;

import java.io.IOException;

/** Ignores the "unused DT entry" linker warning on SDK 22;
 * any other stderr output is reported as an error.
 */
public class SdkLinkerWarningFilter implements StderrListener {

	public static final StderrListener INSTANCE = new SdkLinkerWarningFilter();
	
	@Override
	public void onOutput(String data) throws IOException {
		// Only this one message on SDK 22 is tolerated. Any other stderr text becomes an
		// IOException and fails the command.
		if (StorageCompat.sdkInt == 22 && data.contains("unused DT entry")) {
			Log.d(IdGenerator.logTag, "Ignoring SDK 22 linker warning.");
		} else {
			throw new IOException(data);
		}
	}
	
}
