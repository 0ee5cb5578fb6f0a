/*
 * Abstract access checker whose subclasses decide, through accepts, whether a given zip archive
 * passes.
 */
package app.archive2;

import nextapp.fx.dirimpl.archive.zip.ZipArchive;

import app.task.AccessCheckerBase;

public abstract class ArchiveEntryFilter extends AccessCheckerBase {
    public static final String TAG = "h2.a";

    public abstract boolean accepts(ZipArchive zipArchive);
}
