package app.device;

import android.content.Context;
import android.util.Log;

import app.error.IdGenerator;

import java.io.File;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/*
 * Static utility function for generating various strings and paths.
 */
public class ShellUtils {
  private static String busyboxPath;

  /*
   * Installs busybox binary inside app private area and returns path.
   *
   * @param context Application context.
   * @return Absolute path to busybox.
   */
  public static synchronized String getBusyboxPath(Context context) {
    try {
      // The install runs once per process and the path is cached. The method is synchronized so
      // two callers cannot install at the same time.
      if (busyboxPath == null) {
        try {
          File file = AssetExecutableInstaller.installAsset(context, "busybox");
          busyboxPath = file.getAbsolutePath();
        } catch (AssetExecutableInstaller.InstallException e) {
          Log.e(IdGenerator.logTag, "Error installing busybox inside FX /data directory.", e);
          throw new ShellException(ShellException.ErrorReason.INTERNAL_ERROR, e);
        }
      }
      return busyboxPath;
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  /*
   * Quotes arguments so they can be safely passed as command line values.
   */
  public static String quote(String arg) {
    // Inside double quotes only \, `, " and $ keep a special meaning, so only these four get a
    // backslash.
    StringBuilder sb = new StringBuilder();
    sb.append('\"');
    CharacterIterator it = new StringCharacterIterator(arg);
    for (char character = it.first();
        character != CharacterIterator.DONE;
        character = it.next()) {
      switch (character) {
        case '\\':
        case '`':
        case '"':
        case '$':
          // This case falls through on purpose so the character itself is still added after its
          // backslash.
          sb.append('\\');
        // Example: a$b becomes "a\$b", and an empty string gives "".
        default:
          sb.append(character);
      }
    }
    sb.append('\"');
    return sb.toString();
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
