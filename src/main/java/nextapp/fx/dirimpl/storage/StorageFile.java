/*
 * Represents a file inside a granted document tree. It reads the file through the content resolver
 * and writes it, creating the document under its parent first when no document id is known yet. A
 * null document id marks a placeholder from StorageDirectory.getFile that does not exist on the
 * provider yet. The MIME type comes from stored metadata when present and is otherwise guessed
 * from the name.
 */
package nextapp.fx.dirimpl.storage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;
import app.mime.MimeTypes;
import app.task.CancelException;
import app.task.TaskThread;

import lombok.SneakyThrows;

import node.FileNode;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(21)
class StorageFile extends StorageNode implements FileNode {
    
    public static final Parcelable.Creator<StorageFile> CREATOR = new Parcelable.Creator<StorageFile>() {
         @Override
         public StorageFile createFromParcel(Parcel in) {
             return new StorageFile(in);
         }
 
         @Override
         public StorageFile[] newArray(int size) {
             return new StorageFile[size];
         }
     };

    private StorageFile(Parcel in) {
        super(in);
    }

    StorageFile(FilePath path) {
        super(path);
    }
    
    @Override
    public OutputStream openOutputStream(Context context, long position) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) throw new CancelException();
        
        ContentResolver contentResolver = context.getContentResolver();
        Uri newUri;
        // A null id marks a placeholder, so the document is first created in the parent folder
        // under this node's name with a generic binary MIME type.
        if (documentId == null) {
            Uri parentUri = parentUri();
            // Without a parent URI there is nowhere to create the document, so this is reported as
            // a write error.
            if (parentUri == null) throw ArchiveException.writeError(null, getName());
            try {
                newUri = DocumentsContract.createDocument(contentResolver, parentUri, "application/octet-stream", getName()); 
            } catch (FileNotFoundException e) {
                throw ArchiveException.notFound(e, getName());
            } catch (RuntimeException e) {
                throw ArchiveException.writeError(e, getName());
            }
            if (newUri == null) {
                Log.w("nextapp.fx", "Failed to create document.");
                throw ArchiveException.writeError(null, getName());
            }
        } else {
            // An existing document is opened directly by its own URI.
            newUri = documentUri();
        }
        
        try {
            OutputStream out = contentResolver.openOutputStream(newUri);
            // A null stream from the resolver is reported as a write error instead of being
            // returned.
            if (out == null) throw ArchiveException.writeError(null, getName());
            return out;
        } catch (FileNotFoundException e) {
            throw ArchiveException.notFound(e, getName());
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * SneakyThrows lets CancelException and ArchiveException escape even though the method
     * declares no checked exceptions.
     */
    @Override
    @SneakyThrows
    public InputStream openInputStream2(Context context) {
        if (TaskThread.isCurrentCancelled()) throw new CancelException();
        
        Uri uri = documentUri();
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) throw ArchiveException.readError(null, getName());
            return in;
        } catch (FileNotFoundException e) {
            throw ArchiveException.notFound(e, getName());
        } catch (SecurityException e) {
            throw ArchiveException.readErrorProviderSecurity(e);
        } catch (RuntimeException e) {
            throw ArchiveException.readError(e, getName());
        }
    }

    @Override
    public String getMimeType() {
        if (mimeType == null) {
            // With no stored MIME type, the type is guessed from the text of the last path
            // element.
            return MimeTypes.getMimeType(path.last().toString());
        }
        return mimeType; 
    }
}
