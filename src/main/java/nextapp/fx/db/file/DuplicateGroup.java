package nextapp.fx.db.file;

import app.core3.ObjectUtils;
import app.mime.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Files sharing one GroupKey (MD5 and size). The name, extension and hasExtension are derived
 * lazily from the file names and recomputed after addFile.
 */
public class DuplicateGroup {

    /**
     * Equality and hash use path only; name is derived from it.
     */
    public class FileEntry {

        public final String path;
        public final String name;

        private FileEntry(String path) {
            this.path = path;
            this.name = PathUtils.getLastSegment(path);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof FileEntry)) {
                return false;
            }
            FileEntry otherEntry = (FileEntry) other;
            return ObjectUtils.objectsEqual(path, otherEntry.path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
    }

    private final List<FileEntry> files;
    public final GroupKey key;
    private String extension;
    private boolean hasExtension;
    private String computeName;

    DuplicateGroup(GroupKey key) {
        this.files = new ArrayList<FileEntry>();
        this.key = key;
    }

    /**
     * Builds a display name from the shared prefix of the names with extensions stripped, and
     * refreshes extension and hasExtension as a side effect. "IMG_001" and "IMG_002" give
     * "IMG_00???". Identical names "photo" give "photo". "a" and "ab" give "a???". With no files
     * it returns "???" without caching.
     */
    private String computeName() {
        int fileCount = files.size();
        if (computeName != null) {
            return computeName;
        }
        if (fileCount == 0) {
            return "???";
        }
        String[] names = new String[fileCount];
        // Caps the prefix scan at 256 characters even when every name is longer.
        int minimumLength = 256;
        int maximumLength = 0;

        // extension takes the first name's getExtension result, and hasExtension starts true only
        // if that result is non-null.
        String firstExtension = PathUtils.getExtension(files.get(0).name, false);
        extension = firstExtension;
        hasExtension = firstExtension != null;
        String extensionLowerCase = firstExtension == null ? null : firstExtension.toLowerCase();

        for (int i = 0; i < fileCount; i++) {
            FileEntry entry = files.get(i);
            names[i] = PathUtils.stripExtension(entry.name);
            int dataLength = names[i].length();

            minimumLength = Math.min(minimumLength, dataLength);
            maximumLength = Math.max(maximumLength, dataLength);

            // Later entries clear hasExtension when their result is null, and clear extension when
            // it differs from the first one's lowercase form. Once extension is null, no later
            // entry is checked, so hasExtension keeps its value.
            if (hasExtension && extension != null && i > 0) {
                String entryExtension = PathUtils.getExtension(entry.name, true);
                if (entryExtension == null) {
                    hasExtension = false;
                }
                if (!ObjectUtils.objectsEqual(extensionLowerCase, entryExtension)) {
                    extension = null;
                }
            }
        }

        // Length of the prefix shared by all names
        int commonIndex = 0;
        char commonChar;
        while (commonIndex < minimumLength) {
            commonChar = names[0].charAt(commonIndex);
            int i = 1;
            while (i < fileCount) {
                if (commonChar != names[i].charAt(commonIndex)) {
                    break;
                }
                i++;
            }
            if (i < fileCount) {
                break;
            }
            commonIndex++;
        }
        if (commonIndex < maximumLength) {
            computeName = names[0].substring(0, commonIndex) + "???";
        } else {
            computeName = names[0];
        }
        return computeName;
    }

    void addFile(String path) {
        FileEntry file = new FileEntry(path);
        files.add(file);
        // Clears only the cached name; extension and hasExtension are recomputed along with it on
        // the next read.
        computeName = null;
    }

    /**
     * Calls computeName() to fill the cached fields before reading them.
     */
    public String getExtension() {
        computeName();
        return extension;
    }

    public String getName() {
        return computeName();
    }

    public FileEntry getFile(int index) {
        return files.get(index);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DuplicateGroup)) {
            return false;
        }
        DuplicateGroup otherGroup = (DuplicateGroup) other;
        if (files.size() != otherGroup.files.size()) {
            return false;
        }
        for (int i = 0, len = files.size(); i < len; i++) {
            if (!ObjectUtils.objectsEqual(files.get(i), otherGroup.files.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int getFileCount() {
        return files.size();
    }

    /**
     * The size of one file, taken from the key, not the sum over all files.
     */
    public long getSize() {
        return key.size;
    }

    public boolean hasExtension() {
        computeName();
        return hasExtension;
    }

    @Override
    public int hashCode() {
        // XOR makes the hash independent of file order. Two entries with the same path cancel to
        // 0.
        int hashCode = 0;
        for (FileEntry file : files) {
            int p = file.hashCode();
            hashCode ^= p;
        }
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Duplicate Files: ");
        sb.append("size=");
        sb.append(key.size);
        sb.append(", md5=");
        sb.append(key.md5);
        sb.append(", files={");
        boolean first = true;
        for (FileEntry file : files) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(file.path);
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Two keys match only when both MD5 and size match. The hash is computed once, and md5 must
     * not be null or the constructor throws NullPointerException.
     */
    public static class GroupKey {

        private final int hash;
        public final String md5;
        public final long size;

        public GroupKey(String md5, long size) {
            this.md5 = md5;
            this.size = size;
            this.hash = md5.hashCode() ^ Long.valueOf(size).hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof GroupKey)) {
                return false;
            }
            GroupKey otherKey = (GroupKey) other;
            return md5.equals(otherKey.md5) && size == otherKey.size;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
