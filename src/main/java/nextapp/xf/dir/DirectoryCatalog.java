/*
 * Describes a directory catalog by its kind and its file-name case sensitivity, and resolves a
 * path to a container node. It combines ArchiveDescriptor and PathEntry.
 */
package nextapp.xf.dir;

import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import path.PathEntry;
import app.error.FilePath;

import node.ContainerNode;

public interface DirectoryCatalog extends ArchiveDescriptor, PathEntry {

    /**
     * Each kind carries two independent flags. LOCAL_FILESYSTEM_IMAGE has neither flag set, so a
     * check on isLocal and a check on isRemote can both be false.
     */
    enum Kind {
        LOCAL_USER_STORAGE(true, false),
        LOCAL_FILESYSTEM_ROOT(true, false),
        LOCAL_FILESYSTEM_IMAGE(false, false),
        REMOTE(false, true);

        private final boolean local;
        private final boolean remote;

        Kind(final boolean local, final boolean remote) {
            this.local = local;
            this.remote = remote;
        }

        public boolean isLocal() {
            return this.local;
        }

        public boolean isRemote() {
            return this.remote;
        }
    }

    /**
     * probable is true for SENSITIVE and INSENSITIVE and false for the two constants whose names
     * end in _PROBABLE. caseSensitive splits the four constants into two pairs.
     */
    enum Sensitivity {
        SENSITIVE(true, true),
        INSENSITIVE(false, true),
        SENSITIVE_PROBABLE(true, false),
        INSENSITIVE_PROBABLE(false, false);

        public final boolean caseSensitive;

        public final boolean probable;

        Sensitivity(final boolean caseSensitive, final boolean probable) {
            this.caseSensitive = caseSensitive;
            this.probable = probable;
        }
    }

    Sensitivity getSensitivity();

    Kind getKind();

    /**
     * Declared to throw ArchiveException, so callers must be ready for a path that cannot be
     * resolved.
     */
    ContainerNode resolveNode(FilePath path) throws ArchiveException;
}
