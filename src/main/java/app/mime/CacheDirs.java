/*
 * Resolves a named subfolder of the app's cache directory and can create it when it is missing.
 */
package app.mime;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class CacheDirs {
    public static File getAppCacheDir( final Context context, final String typeName,
        final boolean create) throws IOException
    {
        final File cacheDir = context.getCacheDir();

        final File folder = new File( cacheDir, typeName );

        if( !folder.exists() ) {
            // A missing folder gives null when create is false; if mkdirs fails, an IOException is
            // thrown instead of returning null.
            if( !create )
                return null;

            if( !folder.mkdirs() )
                throw new IOException( "Application cache dir not available." );
        }

        return folder;
    }
}
