/*
 * Finds, before a transfer, which sources would collide by name with entries already in the target
 * directory, and records each collision as a source and target pair. The constructor does all the
 * work in one pass over the sources: it asks the target whether each display name is free, and
 * lists the target's children into a name map only at the first taken name. Names are lowercased
 * on both sides when the target catalog is case-insensitive, so lookups match.
 */
package app.transfer;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;
import app.core3.ObjectUtils;
import app.task.CancelException;
import node.BaseNode;
import node.ContainerNode;
import node.NodeFilter;

import nextapp.xf.dir.DirectoryCatalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConflictScan {
    public final boolean overwrite;
    public final boolean mediaSupported;
    public final boolean sameFile;
    public final boolean conflicting;
    public final boolean caseSensitive;

    private final Collection<Conflict> conflicts = new ArrayList<>();

    public ConflictScan(Context context, Collection<BaseNode> sources, ContainerNode targetDir, boolean overwrite) throws ArchiveException, CancelException {
        this.overwrite = overwrite;

        // Starts true only when overwriting, and stays true only if every source is a NodeFilter
        // accepting the target path.
        boolean mediaSupported = overwrite;
        boolean sameFile = false;

        Map<String, BaseNode> targetMap = null;
        DirectoryCatalog targetCatalog = targetDir.getCatalog();
        caseSensitive = targetCatalog.getSensitivity().caseSensitive;

        for (BaseNode source : sources) {
            if ((mediaSupported) && ((!(source instanceof NodeFilter)) || (!((NodeFilter) source).accept(context, targetDir.getPath())))) {
                mediaSupported = false;
            }

            String displayName = FileTransferTask.buildDisplayName(context, source, targetCatalog.equals(source.getCatalog()), null);
            // Lowercased for a case-insensitive target, matching the keys from indexByName, e.g.
            // "Photo.JPG" becomes "photo.jpg".
            String canonicalName = caseSensitive ? displayName : displayName.toLowerCase();

            if (!targetDir.isNameFree(context, displayName)) {
                if (targetMap == null) {
                    // Built once and lazily, so a target with no taken names is never listed.
                    targetMap = indexByName(context, targetDir);
                }
                BaseNode target = targetMap.get(canonicalName);
                // isNameFree and the listing disagree about this name, which is treated as an
                // error instead of guessing.
                if (target == null) {
                    Log.w("demo.filer", "Transfer error, \"" + targetDir.getPath() + "\" reports file \"" + displayName + "\" exists, directory listing indicates it does not.");
                    throw ArchiveException.failGeneric(null);
                }

                // Check if source and target are the same file.
                if (ObjectUtils.objectsEqual(source.getPath(), target.getPath())) {
                    if (!overwrite) {
                        throw ArchiveException.sameFile(null);
                    }

                    sameFile = true;
                }

                conflicts.add(new Conflict(source, target));
            }
        }
        this.mediaSupported = mediaSupported;
        this.sameFile = sameFile;
        // sameFile is set only right before a conflict is added, so this is true exactly when the
        // list is non-empty.
        this.conflicting = sameFile || (conflicts.size() > 0);
    }

    /**
     * Relies on caseSensitive already being assigned; a later child with the same key replaces an
     * earlier one.
     */
    private Map<String, BaseNode> indexByName(Context context, ContainerNode container) throws ArchiveException, CancelException {
        Map<String, BaseNode> result = new HashMap<>();
        for (BaseNode node : container.getChildren(context, 3)) {
            result.put(caseSensitive ? node.getName() : node.getName().toLowerCase(), node);
        }
        return result;
    }

    public Collection<Conflict> getConflicts() {
        return Collections.unmodifiableCollection(conflicts);
    }

    public class Conflict {
        public final BaseNode source;
        public final BaseNode target;

        private Conflict(BaseNode source, BaseNode target) {
            this.source = source;
            this.target = target;
        }
    }
}
