/*
 * Shared base for zip nodes. It holds the zip4j header for the node's path, fetches it lazily from
 * the session's ZipArchive, and derives protection, parent and modification time from it.
 */
package nextapp.fx.dirimpl.archive.zip;

import archive.ArchiveDirectory;

import android.content.Context;
import android.os.Parcel;

import app.error.ArchiveException;
import app.error.FilePath;

import node.ContainerNode;
import node.Protectable;

import app.task.CancelException;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.xf.connection.SessionManager;

import net.lingala.zip4j.model.FileHeader;

import java.util.Calendar;

abstract class ZipItem extends ArchiveDirectory implements Protectable {

    FileHeader entry;

    ZipItem(Parcel in) {
        super(in);
    }

    ZipItem(FilePath filePath) {
        super(filePath);
    }

    /**
     * Unpacks an MS-DOS date and time value. Bits 25 to 31 hold years since 1980, 21 to 24 the
     * month (less one, because Calendar months start at zero), 16 to 20 the day, 11 to 15 the hour
     * and 5 to 10 the minute. Bits 0 to 4 hold seconds halved, and the left shift doubles them, so
     * a field of 15 gives 30 seconds. Fields are set in the default calendar and time zone.
     */
    private static long dosTimeToMillis(long dosTime) {
        Calendar calendar = Calendar.getInstance();

        int wtTime = (int) ((dosTime >> 25) & 0x7fl) + 1980;
        calendar.set(Calendar.YEAR, wtTime);

        wtTime = (int) ((dosTime >> 21) & 0x0fl) - 1;
        calendar.set(Calendar.MONTH, wtTime);

        wtTime = (int) (dosTime >> 16) & 0x1f;
        calendar.set(Calendar.DAY_OF_MONTH, wtTime);

        wtTime = (int) (dosTime >> 11) & 0x1f;
        calendar.set(Calendar.HOUR_OF_DAY, wtTime);

        wtTime = (int) (dosTime >> 5) & 0x3f;
        calendar.set(Calendar.MINUTE, wtTime);

        wtTime = (int) (dosTime << 1) & 0x3e;
        calendar.set(Calendar.SECOND, wtTime);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime().getTime();
    }

    @Override
    public void create(Context context) throws ArchiveException, CancelException {
        // Once found, a header is kept and never fetched again. While the archive has none, entry
        // stays null and every call queries it again.
        if (entry != null) {
            return;
        }

        ZipConnection connection = (ZipConnection) SessionManager.acquire(context, catalog.source);
        try {
            setEntry(connection.getArchive().getEntry(nextEntry()));
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }

    @Override
    protected Class catalogClass() {
        return ArchiveCatalog.class;
    }

    void setEntry(FileHeader entry) {
        this.entry = entry;
    }

    @Override
    public boolean isProtected() {
        return entry != null && entry.isEncrypted();
    }

    @Override
    public ContainerNode getParent() {
        FilePath parentPath = path.getParent();
        if (parentPath == null) return null;
        return new ZipDirectory(parentPath);
    }

    @Override
    public long getLastModified() {
        // Long.MIN_VALUE marks an unknown time when no header is set.
        return entry == null ? Long.MIN_VALUE : dosTimeToMillis(entry.getLastModFileTime());
    }
}
