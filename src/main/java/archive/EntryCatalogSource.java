/*
 * Gives indexed read access to a catalog's entries, along with a status telling whether listing
 * was possible at all.
 */
package archive;

public interface EntryCatalogSource<T extends Entry> {
    enum Status {
        OK,
        NOT_POSSIBLE_ENCRYPTED,
        NOT_POSSIBLE_CORRUPTED
    }

    T getEntry(int location);
    Status getStatus();
    int getSize();
}
