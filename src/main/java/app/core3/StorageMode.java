package app.core3;

/**
 * The model of file system access that is in force.
 */
public enum StorageMode {
    /**
     * LEGACY allows direct, writable access; QSAF is writable without direct access; MANAGED is
     * direct but read-only.
     */
    LEGACY(true, true),
    QSAF(false, true),
    MANAGED(true, false);

    public final boolean directAccess;

    public final boolean writable;

    StorageMode(boolean directAccess, boolean writable) {
        this.directAccess = directAccess;
        this.writable = writable;
    }
}
