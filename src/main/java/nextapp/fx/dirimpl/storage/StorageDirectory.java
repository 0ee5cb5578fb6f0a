/*
 * Represents a folder inside a granted document tree and serves lookups, listings and subfolder
 * creation for it. Children are fetched lazily from the provider's child-documents query on first
 * use. They are cached both as an array of StorageNode and as a CaseSet of names that follows the
 * catalog's case sensitivity. reload drops both caches, so the next access queries the provider
 * again. getFile returns either an existing file or a placeholder with no document id, which
 * StorageFile creates when it is first written.
 */
package nextapp.fx.dirimpl.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;
import app.document.DocumentColumns;
import app.document.DocumentRecord;
import app.scan.CaseSet;
import app.task.CancelException;
import app.task.TaskThread;

import lombok.SneakyThrows;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.StatisticsProvider;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class StorageDirectory extends StorageNode implements ContainerNode, StatisticsProvider {
    
    public static final Parcelable.Creator<StorageDirectory> CREATOR = new Parcelable.Creator<StorageDirectory>() {
         @Override
         public StorageDirectory createFromParcel(Parcel in) {
             return new StorageDirectory(in);
         }
 
         @Override
         public StorageDirectory[] newArray(int size) {
             return new StorageDirectory[size];
         }
     };

    /**
     * Stays null until loadChildren finishes, and is cleared by reload at the same time as
     * children.
     */
    private CaseSet childIndex;
    private StorageNode[] children;

    private StorageDirectory(Parcel in) {
        super(in);
    }

    StorageDirectory(FilePath path) {
        super(path);
    }
    
    /**
     * Matches names exactly using contentEquals, whatever the catalog's case sensitivity;
     * isNameFree uses the index instead. A null name returns null without loading anything.
     */
    private StorageNode findChild(Context context, CharSequence name) {
        if (name == null) return null;
        
        ensureChildrenLoaded(context);
        
        for (StorageNode child: children) {
            if (child.getName().contentEquals(name)) return child;
        }
       
        return null;
    }
    
    /**
     * SneakyThrows lets the checked CancelException and ArchiveException escape a method that has
     * no throws clause.
     */
    @SneakyThrows
    private void loadChildren(Context context) {
        if (TaskThread.isCurrentCancelled()) throw new CancelException();
        
        String parentDocId = this.documentId;
        // The tree's root directory has no document id of its own, so the tree's root document id
        // is used instead.
        if (parentDocId == null) {
            parentDocId = DocumentsContract.getTreeDocumentId(catalog.uri);
        }
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(catalog.uri, parentDocId);
        if (childrenUri == null) throw ArchiveException.readError(null, getName());
        
        List<StorageNode> children;
        try {
            // Reads columns 0, 1 and 2 as document id, display name and MIME type, so this relies
            // on that column order in DocumentColumns.defaultColumns.
            Cursor cursor = context.getContentResolver().query(childrenUri, DocumentColumns.defaultColumns, null, null, null);
            if (cursor == null) throw ArchiveException.readError(null, getName());

            children = new ArrayList<StorageNode>();
            
            try {
                while(cursor.moveToNext()) {
                    String documentId = cursor.getString(0);
                    String displayName = cursor.getString(1);
                    String mimeType = cursor.getString(2);
                    DocumentRecord documentRecord = new DocumentRecord(documentId, displayName);
                    
                    FilePath childPath = new FilePath(path, documentRecord);
                    
                    StorageNode child;
                    // Only the directory MIME type produces a StorageDirectory; any other type,
                    // including null, produces a StorageFile.
                    if (Document.MIME_TYPE_DIR.equals(mimeType)) {
                        child = new StorageDirectory(childPath);
                    } else {
                        child = new StorageFile(childPath);
                    }
                    // Called while the cursor is on this child's row, so the node can copy its
                    // other columns.
                    child.readMetadata(cursor);
                    
                    children.add(child);
                }
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            // Unexpected internal SAF Failure
            throw ArchiveException.readError(e, getName());
        }
            
        // The array and the index are assigned only after the whole cursor has been read, so a
        // failure leaves children null and the next access tries again.
        this.children = new StorageNode[children.size()];
        children.toArray(this.children);

        // The name index follows the catalog's case sensitivity, which decides whether names
        // differing only in case count as the same.
        boolean caseSensitive = catalog.getSensitivity().caseSensitive;
        CaseSet newIndex = new CaseSet(caseSensitive);
        for (StorageNode child: this.children) {
            newIndex.add(child.getName());
        }
        childIndex = newIndex;
    }
    
    private void ensureChildrenLoaded(Context context) {
        if (children == null) {
            loadChildren(context);
        }
    }
    
    @Override
    public StatisticsProvider.Statistics getStatistics() {
        // Totals come from the catalog, so both are -1 unless calculateSize has run on it.
        return new StatisticsProvider.Statistics(catalog.getSize(), catalog.getFreeBytes());
    }
    
    @Override
    public void reload() {
        // Clearing both caches makes the next lookup or listing query the provider again.
        children = null;
        childIndex = null;
    }

    @Override
    public boolean isNameFree(Context context, CharSequence name) {
        ensureChildrenLoaded(context);
        // Goes through the case-aware index, so with a case-insensitive index an existing "A.txt"
        // makes "a.txt" not free.
        return !childIndex.contains(String.valueOf(name));
    }
    
    @Override
    public ContainerNode getContainer(Context context, CharSequence name, boolean create) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) throw new CancelException();
        
        String nameString = String.valueOf(name);
        
        StorageNode existing = findChild(context, nameString);
        if (existing != null) {
            // An existing directory is returned only when create is true. Otherwise, or if the
            // name belongs to a file, an exists error is thrown.
            if (create && existing instanceof StorageDirectory) return (StorageDirectory) existing;
            throw ArchiveException.exists(null, nameString);
        }
        
        Uri newUri;
        try {
            // Asks the provider to create a new directory; reached only when no child has the name.
            newUri = DocumentsContract.createDocument(context.getContentResolver(), documentUri(), Document.MIME_TYPE_DIR, nameString);
        } catch (FileNotFoundException e) {
            throw ArchiveException.mkdirError(e, nameString);
        } catch (RuntimeException e) {
            Log.w("nextapp.fx", "SAF internal failure.", e);
            throw ArchiveException.mkdirError(e, nameString);
        }
        if (newUri == null) throw ArchiveException.mkdirError(null, nameString);
        // Drops the cache so the next listing includes the new folder.
        reload();
        
        // The returned node is built from the new URI's document id and the requested name; it is
        // not the object that a later listing will create.
        String childDocumentId = DocumentsContract.getDocumentId(newUri);

        DocumentRecord newDocumentRecord = new DocumentRecord(childDocumentId, nameString);
        FilePath childPath = new FilePath(this.path, newDocumentRecord);
        return new StorageDirectory(childPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public FileNode getFile(Context context, CharSequence name) throws ArchiveException {
        StorageNode child = findChild(context, name);
        if (child == null) {
            // A missing name yields a placeholder file with a null document id;
            // StorageFile.openOutputStream creates the document on first write.
            FilePath childPath = new FilePath(path, new DocumentRecord(null, String.valueOf(name)));
            return new StorageFile(childPath);
        }
        // A directory under the requested name is refused with noAccess.
        if (!(child instanceof StorageFile)) throw ArchiveException.noAccess(null, String.valueOf(name));
        return (StorageFile) child;
    }

    @Override
    public BaseNode[] getChildren(Context context, int constraints) throws CancelException {
        // Bit 2 includes hidden entries; bit 8 restricts the result to directories.
        boolean includeHidden = (constraints & 2) != 0;
        boolean directoriesOnly = (constraints & 8) != 0;
        if (TaskThread.isCurrentCancelled()) throw new CancelException();

        ensureChildrenLoaded(context);
        
        List<BaseNode> result = new ArrayList<BaseNode>(children.length);
        for (BaseNode child: children) {
            // Hidden entries are names starting with '.'.
            if (!includeHidden) {
                String name = child.getName();
                // The length check stops charAt from failing on an empty name.
                if (name.length() > 0 && name.charAt(0) == '.') continue;
            }
            if (directoriesOnly) {
                if (!(child instanceof StorageDirectory)) continue;
            }
            result.add(child);
        }
        BaseNode[] resultArray = new BaseNode[result.size()];
        result.toArray(resultArray);
        
        return resultArray;
    }

    @Override
    public boolean isStorageRoot() {
        // Only the root directory's path ends with the catalog itself, because resolveNode builds
        // the root path from the catalog alone.
        return path.last() instanceof StorageCatalog;
    }
}
