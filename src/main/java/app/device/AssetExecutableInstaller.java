/*
 * Copies an executable bundled in the app's assets into the app-private "Exec" directory and makes
 * it executable. installAsset picks the asset subfolder from the detected CPU architecture and
 * streams the asset into a file of the same name. It then runs chmod 700 on that file through a
 * user shell. Every failure surfaces as InstallException carrying the underlying cause.
 */
package app.device;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import app.core.DebugFlags;
import app.error.IdGenerator;
import device.stats.CpuArchitecture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class AssetExecutableInstaller {
	
	static class InstallException
	extends Exception {
		
		private InstallException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static File installAsset(Context context, String assetName) throws InstallException {
		String prefix = null;
		// Both ARM variants share the armeabi folder, and both x86 variants share the x86 folder.
		// Any other architecture fails before any file is touched.
		switch (CpuArchitecture.architecture) {
		case ARM:
		case ARM_64:
			prefix = "armeabi/";
			break;
		case X86:
		case X86_64:
			prefix = "x86/";
			break;
		default:
			throw new InstallException("Unsupported CPU architecture", null);
		}

		AssetManager am = context.getAssets();
		// For assetName "tool" on ARM_64, the path becomes bin/armeabi/tool.
		StringBuilder assetPath = new StringBuilder("bin/");
		assetPath.append(prefix);
		assetPath.append(assetName);
		// An existing file of that name is overwritten by the copy below.
		File tempFile = new File(context.getDir("Exec", Context.MODE_PRIVATE), assetName);

		if (DebugFlags.DEBUG) {
			Log.d(IdGenerator.logTag,
					"Installing asset " + assetPath + " to " + tempFile.getAbsolutePath());
		}

		InputStream in;
		try {
			in = am.open(assetPath.toString());
		} catch (IOException ioe) {
			throw new InstallException("Unable to retrieve executable asset.", ioe);
		}

		FileOutputStream out = null;
		// Close failures are only reported when the copy itself succeeded.
		boolean copied = false;
		try {
			byte[] buffer = new byte[4096];
			try {
				out = new FileOutputStream(tempFile);
				int got;
				while ((got = in.read(buffer)) != -1) {
					out.write(buffer, 0, got);
				}
			} catch (IOException ioe) {
				throw new InstallException("Unable to retrieve executable asset.", ioe);
			}
			copied = true;
		} finally {
			// Both streams are closed even if the copy failed. When both closes throw, the
			// input-stream failure is reported because it is assigned last. When the copy itself
			// threw, close errors are dropped so the original InstallException propagates.
			IOException ee = null;
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ioe) {
				ee = ioe;
			}
			
			try {
				in.close();
			} catch (IOException ioe) {
				ee = ioe;
			}
			
			if (copied && ee != null) {
				throw new InstallException("Unable to retrieve executable asset.", ee);
			}
		}
		
		try {
			// The path is passed through ShellUtils.quote before it is placed in the command line.
			ShellExec.readOutput(ShellType.USER,
					"chmod 700 " + ShellUtils.quote(tempFile.getAbsolutePath()));
		} catch (IOException ioe) {
			throw new InstallException("Unable to chmod installed executable.", ioe);
		}
		
		if (DebugFlags.DEBUG) {
			Log.d(IdGenerator.logTag, "Asset installation complete.");
		}

		return tempFile;
	}

}
