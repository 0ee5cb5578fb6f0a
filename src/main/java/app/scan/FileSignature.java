/*
 * Holds and compares hash signatures of a file (MD5, SHA1, SHA256) or of a folder (SHA1 composite,
 * with and without permissions). Signatures come either from raw digest bytes through the
 * factories, stored as colon-separated hex, or from text through parse. parse reads the labeled
 * lines that toString writes and can also pick a bare hash out of unlabeled text. compare then
 * matches two signatures field by field on those strings.
 */
package app.scan;

import app.text.HexUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.StringTokenizer;

public class FileSignature {
    public final String path;
    private String sha1;
    private String sha1Composite;
    private String sha1CompositePerm;
    public final boolean folder;
    private String md5;
    private String sha256;

    private FileSignature(String path, boolean isFolder) {
        this.path = path;
        this.folder = isFolder;
    }

    public static FileSignature forFile(String path, byte[] md5, byte[] sha1, byte[] sha256) {
        FileSignature fileSig = new FileSignature(path, false);
        fileSig.md5 = HexUtil.toHex(md5, ':');
        fileSig.sha1 = HexUtil.toHex(sha1, ':');
        fileSig.sha256 = HexUtil.toHex(sha256, ':');
        return fileSig;
    }

    public static FileSignature forFolder(String path, byte[] sha1Composite, byte[] sha1CompositePerm) {
        FileSignature fileSig = new FileSignature(path, true);
        fileSig.sha1Composite = HexUtil.toHex(sha1Composite, ':');
        fileSig.sha1CompositePerm = HexUtil.toHex(sha1CompositePerm, ':');
        return fileSig;
    }

    /**
     * Returns null for null or blank text, for a label of the wrong kind ("File: " when folder is
     * true, "Folder: " when false), and when the kind's required hashes are all missing. Labeled
     * values are kept as written, only trimmed.
     */
    public static FileSignature parse(CharSequence text, boolean folder) {
        if (text == null) {
            return null;
        }
        String sigString = String.valueOf(text);
        if (sigString.trim().length() == 0) {
            return null;
        }
        // StringTokenizer skips empty lines, so blank lines between entries are harmless.
        StringTokenizer st = new StringTokenizer(sigString, "\n");
        String path = null;
        String sha1Composite = null;
        String sha1CompositePerm = null;
        String sha1 = null;
        String md5 = null;
        String sha256 = null;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.startsWith("File: ")) {
                if (folder) {
                    return null;
                }
                path = token.substring("File: ".length()).trim();
            } else if (token.startsWith("Folder: ")) {
                if (!folder) {
                    return null;
                }
                path = token.substring("Folder: ".length()).trim();
            } else if (token.startsWith("SHA1 Composite: ")) {
                sha1Composite = token.substring("SHA1 Composite: ".length()).trim();
            } else if (token.startsWith("SHA1 Composite (with permissions): ")) {
                sha1CompositePerm = token.substring("SHA1 Composite (with permissions): ".length()).trim();
            } else if (token.startsWith("MD5: ")) {
                md5 = token.substring("MD5: ".length()).trim();
            } else if (token.startsWith("SHA1: ")) {
                sha1 = token.substring("SHA1: ".length()).trim();
            } else if (token.startsWith("SHA256: ")) {
                sha256 = token.substring("SHA256: ".length()).trim();
            } else {
                // Unlabeled line: look for a bare hash in the whole text.
                String hex = extractHash(sigString);
                if (hex != null) {
                    byte[] hash = HexUtil.fromHex(hex);
                    // extractHash scans the whole text, not just this line, and returns digits
                    // without colons: a run of 32 hex digits gives 16 bytes and fills md5, 40
                    // fills sha1 and 64 fills sha256, each rewritten with colons.
                    switch (hash.length) {
                        case 16:
                            md5 = HexUtil.toHex(hash, ':');
                            break;
                        case 20:
                            sha1 = HexUtil.toHex(hash, ':');
                            break;
                        case 32:
                            sha256 = HexUtil.toHex(hash, ':');
                            break;
                    }
                }
            }
        }
        // A path with no hash still passes this check; the kind-specific checks below then reject
        // it.
        if (path == null && md5 == null && sha1 == null && sha256 == null) {
            return null;
        }
        FileSignature fileSig = new FileSignature(path, folder);
        if (folder) {
            // A folder needs at least one composite; file digests found in folder text are
            // dropped.
            if (sha1Composite == null && sha1CompositePerm == null) {
                return null;
            }
            fileSig.sha1Composite = sha1Composite;
            fileSig.sha1CompositePerm = sha1CompositePerm;
        } else if (md5 == null && sha1 == null && sha256 == null) {
            return null;
        } else {
            fileSig.md5 = md5;
            fileSig.sha1 = sha1;
            fileSig.sha256 = sha256;
        }
        return fileSig;
    }

    // Returns the longest run of hex digits (colons allowed between them) whose length fits MD5, SHA1 or SHA256.
    private static String extractHash(String text) {
        StringBuilder candidate = null;
        String hash = null;
        // hexMode allows a single colon only right after a hex digit; a second colon in a row ends
        // the run like any other character.
        boolean hexMode = false;
        String text2 = text.trim();
        int l = text2.length();
        for (int i = 0; i < l; i++) {
            char c = text2.charAt(i);
            if ((c >= '0' && c <= '9') || ((c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
                if (candidate == null) {
                    candidate = new StringBuilder();
                }
                candidate.append(c);
                hexMode = true;
            } else if (hexMode && c == ':') {
                hexMode = false;
            } else if (candidate != null) {
                int hl = candidate.length();
                // A run replaces the current hash only if strictly longer, so among equal lengths
                // the first one wins, and runs of other lengths are dropped; "ab:cd" counts as
                // four digits.
                if (hash == null || hl > hash.length()) {
                    switch (hl) {
                        case 32:
                        case 40:
                        case 64:
                            hash = candidate.toString();
                            break;
                    }
                }
                candidate = null;
            }
        }
        // The last run has no terminating character, so it is checked after the loop.
        if (candidate != null) {
            int hl2 = candidate.length();
            if (hash == null || hl2 > hash.length()) {
                switch (hl2) {
                    case 32:
                    case 40:
                    case 64:
                        hash = candidate.toString();
                        break;
                }
            }
        }
        return hash;
    }

    /**
     * Returns the names of the digests both signatures have and agree on, or null when s is null,
     * the kinds differ, or any shared digest differs. Comparison is exact on strings, so the same
     * digest written with other case or separators counts as different. With no shared digest the
     * result is empty, not null.
     */
    public Collection<String> compare(FileSignature s) {
        Collection<String> resultSet = new HashSet<>(3);
        if (s == null) {
            return null;
        }
        if (this.folder != s.folder) {
            return null;
        }
        if (this.folder) {
            if (!(this.sha1Composite == null || s.sha1Composite == null)) {
                if (!this.sha1Composite.equals(s.sha1Composite)) {
                    return null;
                }
                resultSet.add("SHA1");
            }
            if (!(this.sha1CompositePerm == null || s.sha1CompositePerm == null)) {
                if (!this.sha1CompositePerm.equals(s.sha1CompositePerm)) {
                    return null;
                }
                resultSet.add("SHA1+Permissions");
            }
        } else {
            if (!(this.md5 == null || s.md5 == null)) {
                if (!this.md5.equals(s.md5)) {
                    return null;
                }
                resultSet.add("MD5");
            }
            if (!(this.sha1 == null || s.sha1 == null)) {
                if (!this.sha1.equals(s.sha1)) {
                    return null;
                }
                resultSet.add("SHA1");
            }
            if (!(this.sha256 == null || s.sha256 == null)) {
                if (!this.sha256.equals(s.sha256)) {
                    return null;
                }
                resultSet.add("SHA256");
            }
        }
        return Collections.unmodifiableCollection(resultSet);
    }

    @Override
    public String toString() {
        // Writes the same labels parse reads, one per line, leaving out null hashes; a null path
        // prints as "null".
        StringBuilder sb = new StringBuilder();
        if (this.folder) {
            sb.append("Folder: ").append(this.path).append('\n');
            if (this.sha1Composite != null) {
                sb.append("SHA1 Composite: ").append(this.sha1Composite).append('\n');
            }
            if (this.sha1CompositePerm != null) {
                sb.append("SHA1 Composite (with permissions): ").append(this.sha1CompositePerm).append('\n');
            }
        } else {
            sb.append("File: ").append(this.path).append('\n');
            if (this.md5 != null) {
                sb.append("MD5: ").append(this.md5).append('\n');
            }
            if (this.sha1 != null) {
                sb.append("SHA1: ").append(this.sha1).append('\n');
            }
            if (this.sha256 != null) {
                sb.append("SHA256: ").append(this.sha256).append('\n');
            }
        }
        return sb.toString();
    }
}
