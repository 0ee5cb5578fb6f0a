package app.mime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility functions.
 * */
public class PathUtils {

    /**
     * Greedy first group takes everything up to the last "(digits)" pair; the pattern is not
     * anchored at the end, so find() also matches when text follows the parenthesis, and that
     * trailing text is then dropped.
     */
    private static final Pattern COPY_SUFFIX_PATTERN = Pattern.compile( "(.*)\\((\\d+)\\)" );


    /**
     * Returns the next copy name for a file name, e.g. "name(2).txt" for "name(1).txt" or
     * "name(1).txt" for "name.txt".  Returns null if the next number would exceed lastParenCount.
     * */
    public static String nextCopyName( final String curFileName, final int lastParenCount ) {

        // The last dot splits name from type, so "a.tar.gz" yields "a.tar" and "gz"; a name
        // without a dot keeps no type.
        final int typePosition = curFileName.lastIndexOf( "." );
        final String fileNameWithoutType = (typePosition != -1) ? curFileName.substring( 0, typePosition ) : curFileName;
        final String fileType = (typePosition != -1) ? curFileName.substring( typePosition + 1 ) : null;

        final Matcher matcher = COPY_SUFFIX_PATTERN.matcher( fileNameWithoutType );

        String newName;

        if( matcher.find() ) {

            String numberName = matcher.group(1 );
            String numberPart = matcher.group( 2 );

            if( numberName == null || numberPart == null )
                return null;

            try {
                // Digits that overflow int throw NumberFormatException and the method gives up
                // with null. Example: "name(4).txt" with lastParenCount 5 yields "name(5).txt",
                // with 4 yields null.
                final int number = Integer.parseInt( numberPart, 10 ) + 1;

                if( number <= lastParenCount ) {
                    newName = numberName + "(" + number + ")" + ( fileType != null ? "." + fileType : "" );
                }
                else {
                    return null;
                }
            }
            catch( NumberFormatException e ) {
                return null;
            }
        }
        else {
            // No existing copy number, so numbering starts at 1: "name.txt" becomes "name(1).txt",
            // "README" becomes "README(1)".
            newName = fileNameWithoutType + "(1)" + ( fileType != null ? "." + fileType : "" );
        }

        return newName;
    }

    /**
     * Returns null when there is no dot; a trailing dot gives an empty extension.
     */
    public static String getExtension( final String curFileName, boolean toLower ) {
        final int typePosition = curFileName.lastIndexOf( "." );
        if( typePosition == -1 )
            return null;

        final String type = curFileName.substring( typePosition + 1 );

        return toLower ? type.toLowerCase() : type;
    }

    /**
     * Given a path that may be a file or may be a directory, this will return the last part of
     * the path (without considering trailing slash).  The path seperator character is hard-coded
     * to '/'.
     */
    public static String getLastSegment( final String rawPath ) {
        String path = rawPath.trim();

        // Only one trailing slash is removed, so "a//" still yields an empty segment.
        if( path.endsWith( "/" ) )
            path = path.substring( 0, path.length() - 1 );

        final int position = path.lastIndexOf( "/" );
        if( position == -1 )
            return path;

        return path.substring( position + 1 );
    }

    /**
     * Given a file name, this will strip off the extension, i.e. everything from the last dot on.
     */
    public static String stripExtension( final String fileName ) {
        final int position = fileName.lastIndexOf( "." );
        if( position == -1 )
            return fileName;

        return fileName.substring( 0, position );
    }

    /**
     * Given an absolute path that may or may not contain a trailing slash, this will yield a path
     * to the parent.  If there is no parent, null will be returned.  The "/" character is
     * hard-coded as the path separator.
     */
    public static String getParentPath( final String rawPath ) {
        String path = rawPath.trim();

        // Blank or whitespace-only input has no parent.
        if( path.length() == 0 )
            return null;

        if( path.endsWith( "/" ) ) {
            if( path.length() == 1 )
                return null;
            else
                path = path.substring( 0, path.length() - 1 );
        }

        // A relative name without any slash is treated as living in the root, e.g. "file" gives
        // "/". A direct child of root such as "/a" gives null rather than "/".
        final int position = path.lastIndexOf( '/' );
        if( position == -1 )
            return "/";
        else if( position == 0 )
            return null;
        else
            return path.substring( 0, position );
    }

    /**
     * Takes a path without special treatment of forward slash and returns a path that always
     * starts with a forward slash.  (So the result is representative of a file on disk.)  If
     * "adds" is true, then a slash is added to the end if needed.  If false, then found trailing
     * slashes are removed.
     */
    public static String normalizeTrailingSlash( final String rawPath, final boolean adds ) {

        final int pathLen = rawPath.length();

        // An empty path is taken to mean the root.
        if( pathLen == 0 )
            return "/";

        final boolean hasInitialSlash = rawPath.charAt( 0 ) == '/';

        String path = rawPath;
        // A lone "/" returns unchanged so the trailing-slash step cannot strip it to an empty
        // string.
        if( !hasInitialSlash )
            path = "/" + path;
        else if( pathLen == 1 )
            return path;

        final boolean hasTrailingSlash = path.charAt( path.length() - 1 ) == '/';

        if( adds ) {
            if( !hasTrailingSlash )
                path = path + "/";
        }
        else {
            if( hasTrailingSlash )
                path = path.substring( 0, path.length() - 1 );
        }

        return path;
    }

    /**
     * Given something like a path with the ".tar" part included as part of the extension, this will
     * strip the .tar out as well.
     */
    public static String stripCompoundExtension( final String fileName ) {

        final int dot = fileName.lastIndexOf( "." );
        if( dot == -1 )
            return fileName;

        final String pre = fileName.substring( 0, dot );
        // Checked case-insensitively: "x.TAR.gz" gives "x", "x.gz" gives "x".
        if( pre.toLowerCase().endsWith( ".tar" ) )
            return pre.substring( 0, pre.length() - 4 );
        else
            return pre;
    }

    public static String replaceExtension( final String fileName, final String ext ) {

        // Any compound ".tar" part is dropped too, so "a.tar.gz" with "zip" becomes "a.zip".
        return stripCompoundExtension( fileName ) + '.' + ext;
    }

}
