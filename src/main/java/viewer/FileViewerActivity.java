/*
 * Base for viewer activities that find the item to view in the launching intent, either as a data
 * URI or as a FileNode in an item extra. The stream, URI and local-file lookups try the intent URI
 * first, then a temporary copy made by copyItemToTempFile, then the node itself. A copy can run on
 * a TaskThread registered through setCopyThread, and the copy loop checks that thread's cancel
 * flag on each chunk. onDestroy cancels the registered thread and deletes the temporary file, and
 * finalize deletes the file if it is still present.
 */
package viewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.error.ArchiveException;

import app.mime.MediaFileUtils;

import app.core.TempFiles;

import app.res.Strings;

import app.task.CancelException;
import app.task.TaskThread;

import device.stats.MemoryInfo;

import node.BaseNode;
import node.FileNode;
import node.Protectable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import nextapp.fx.dirimpl.file.FileEntryCatalog;
import nextapp.fx.ui.activitysupport.ContentActivity;

/**
 * Base class for FX viewers designed to take a file, process it, and
 * present an output.
 */
public abstract class FileViewerActivity extends ContentActivity {
    /**
     * Thrown by copyItemToTempFile when either the node's reported size or the bytes actually
     * copied go past the limit.
     */
    public static class SizeLimitException extends Exception {
        protected SizeLimitException() {
            super();
        }
    }
    
    /**
     * Thrown by ensureReadable for a protected node, an oversized node or a null input stream.
     */
    public static class ReadException extends Exception {
        protected ReadException() {
            super();
        }
    }
    
    /**
     * At most one copy thread is held; setCopyThread cancels the old one before it stores a new
     * one.
     */
    private TaskThread copyThread;
    private boolean openedFromDetails;
    /**
     * Set by copyItemToTempFile. When it exists, the lookup methods prefer it over the node, and
     * onDestroy deletes it.
     */
    private File tempFile;
    
    /**
     * Passes the item on to another intent, preferring the data URI over the node extra; returns
     * false and leaves the intent unchanged when neither is present.
     */
    protected boolean addItemExtra(Intent intent) {
        Uri uri = getIntent().getData();
        if(uri != null) {
            intent.setData(uri);
            return true;
        }
        FileNode node = getItem();
        if(node != null) {
            intent.putExtra("nextapp.fx.intent.extra.ITEM", node);
            return true;
        }
        return false;
    }
    
    protected void copyItemToTempFile(FileNode node, long sizeLimit) throws ArchiveException, CancelException, SizeLimitException {
        // create is called before the protection and size checks, so they run on the set-up node.
        node.create(this);
        
        if(node instanceof Protectable) {
            if(((Protectable) node).isProtected()) {
                throw ArchiveException.notPermitted(null);
            }
        }
        
        // A limit of zero or less skips both this early check and the running count in the loop
        // below.
        if(sizeLimit > 0L) {
            long size = node.getSize();
            
            if(size > sizeLimit) {
                throw new SizeLimitException();
            }
        }
        
        // The field is assigned before copying starts, so a copy that fails partway still leaves
        // the partial file referenced for onDestroy to delete.
        tempFile = TempFiles.createTempFile(this, node.getName());
        
        Thread thread = Thread.currentThread();
        // Cancellation is only honoured when the caller runs on a TaskThread; on any other thread
        // the loop runs to the end of the stream.
        TaskThread taskThread = thread instanceof TaskThread ? (TaskThread) thread : null;
        
        InputStream in = null;
        OutputStream out = null;
        
        try {
            in = node.openInputStream2(this);
            
            out = new FileOutputStream(tempFile);
            // Counted only when a limit is set. With a limit of 10000 and full 4096-byte reads,
            // the third read brings the total to 12288 and throws, after that chunk has already
            // been written.
            int totalBytes = 0;
            
            byte[] buf = new byte[4096];
            for(;;) {
                int bytesRead = in.read(buf);
                
                if(bytesRead == -1) {
                    break;
                }
                
                // The check comes after a read returns data but before the write, so a cancel
                // leaves that chunk unwritten.
                if(taskThread != null) {
                    if(taskThread.isCancelled()) {
                        throw new CancelException();
                    }
                }
                
                out.write(buf, 0, bytesRead);
                
                if(sizeLimit > 0L) {
                    totalBytes += bytesRead;
                    
                    if(totalBytes > sizeLimit) {
                        throw new SizeLimitException();
                    }
                }
            }
            
            // After a complete copy, close failures are reported rather than ignored.
            IOException closeException = null;
            // Both streams are closed even when the first close fails; if both fail, the output's
            // exception is the one thrown, because it is assigned last.
            try {
                in.close();
            } catch(IOException e) {
                closeException = e;
            }
            in = null;
            try {
                out.close();
            } catch(IOException e) {
                closeException = e;
            }
            out = null;
            if(closeException != null) {
                throw closeException;
            }
        } catch(IOException e) {
            // Any I/O failure, including one from closing, is wrapped as a generic
            // ArchiveException.
            throw ArchiveException.failGeneric(e);
        } finally {
            // Only streams still open after an exception are closed here; their close errors are
            // dropped so they don't replace the original failure.
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                    // Ignore.
                }
            }
            
            if(out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                    // Ignore.
                }
            }
        }
    }
    
    /**
     * Loads the node's details and checks that it can be read: it is not protected, it is no
     * larger than the limit (zero or less disables the size check) and its stream opens.
     */
    protected void ensureReadable(FileNode node, long sizeLimit) throws ArchiveException, CancelException, ReadException {
        node.create(this);
        
        if(node instanceof Protectable && ((Protectable) node).isProtected()) {
            throw new ReadException();
        }
        
        if(sizeLimit > 0L && node.getSize() > sizeLimit) {
            throw new ReadException();
        }
        
        // The stream is opened only as a probe and closed at once; nothing is read from it.
        InputStream in = node.openInputStream2(this);
        if(in == null) {
            throw new ReadException();
        }
        try {
            in.close();
        } catch(IOException e) {
            // Ignore.
        }
    }
    
    /**
     * Whether the item to view lies on a network catalog.
     */
    protected boolean isRemoteSource() {
        // Returns false when the activity was started with only a URI and no node extra.
        FileNode node = getItem();
        return node != null && node.isRemote();
    }
    
    /**
     * Attempt to get a File reference for the item to view.
     * 
     * @return A File reference if available, otherwise null.
     */
    protected File resolveLocalFile() {
        Uri uri = getIntent().getData();
        if(uri != null) {
            // A file URI is returned only if the file exists and is readable; otherwise the same
            // URI goes on to the content and media lookups.
            if("file".equals(uri.getScheme())) {
                String path = uri.getPath();
                if(path == null) {
                    return null;
                }
                
                File file = new File(path);
                if(file.exists() && file.canRead()) {
                    return file;
                }
            }
            
            File contentFile = MediaFileUtils.getPathFromContentUri(FileViewerActivity.this, uri);
            if(contentFile != null) {
                return contentFile;
            }
            
            File mediaFile = MediaFileUtils.getMediaFilePath(FileViewerActivity.this, uri);
            if(mediaFile != null) {
                return mediaFile;
            }
        }
        
        // A temporary copy is preferred over the node's own file.
        if(tempFile != null && tempFile.exists()) {
            return tempFile;
        }
        
        FileNode node = getItem();
        // Only FileEntryCatalog nodes expose a direct File; any other node gives null.
        if((node instanceof FileEntryCatalog)) {
            return ((FileEntryCatalog) node).getFile();
        }
        
        return null;
    }
    
    protected InputStream openInputStream() throws ArchiveException, CancelException, FileNotFoundException {
        // Cancellation is checked only here, before a stream is opened.
        if(TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        
        Uri uri = getIntent().getData();
        if(uri != null) {
            try {
                return getContentResolver().openInputStream(uri);
            } catch(SecurityException e) {
                throw ArchiveException.readErrorProviderSecurity(e);
            } catch(RuntimeException e) {
                Log.w("nextapp.fx", "Content resolver failure.", e);
                throw ArchiveException.failGeneric(e);
            }
        } 
        
        if(tempFile != null && tempFile.exists()) {
            return new FileInputStream(tempFile);
        } 
        
        FileNode node = getItem();
        if(node != null) {
            return node.openInputStream2(this);
        }
        
        // Null when there is no URI, no existing temporary file and no node.
        return null;
    }
    
    protected FileNode getItem() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        // The extra must actually be a FileNode; any other value, or no value, yields null.
        if(extras != null && extras.get("nextapp.fx.intent.extra.ITEM") instanceof FileNode) {
            return (FileNode) extras.get("nextapp.fx.intent.extra.ITEM");
        }
        
        return null;
    }
    
    public String getItemName() {
        BaseNode item = getItem();
        if(item != null) {
            return item.getName();
        }
        
        Uri uri = getIntent().getData();
        if(uri != null && "file".equals(uri.getScheme())) {
            List<String> seg = uri.getPathSegments();
            if(seg != null && seg.size() > 0) {
                return seg.get(seg.size() - 1);
            }
        }
        
        return null;
    }
    
    /**
     * Attempt to get a URI reference for the item to view.
     * 
     * @return A URI reference if available, otherwise null.
     */
    protected Uri getUri() {
        Intent intent = getIntent();
        
        Uri uri = intent.getData();
        if(uri != null) {
            return uri;
        }
        
        if(tempFile != null && tempFile.exists()) {
            return Uri.fromFile(tempFile);
        }
    
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            Object o = bundle.get("nextapp.fx.intent.extra.ITEM");
            if(!(o instanceof FileEntryCatalog)) {
                return null;
            }
            
            FileEntryCatalog catalog = (FileEntryCatalog) o;
            File file = catalog.getFile();
            return new Uri.Builder().scheme("file").path(file.getAbsolutePath()).build();
        } 
        
        return null;
    }
    
    protected boolean isOpenedFromDetails() {
        return openedFromDetails;
    }
    
    /**
     * Synchronized so that replacing the thread is a single step. The previous thread is cancelled
     * before the new one is started, and passing null only cancels.
     */
    protected synchronized void setCopyThread(TaskThread copyThread) {
        if(this.copyThread != null) {
            this.copyThread.cancel();
            this.copyThread = null;
        }
        
        this.copyThread = copyThread;
        
        if(copyThread != null) {
            copyThread.start();
        }
    }
    
    /**
     * A backstop that deletes a temporary file onDestroy did not remove, and logs that it did so.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if(tempFile != null && tempFile.exists()) {
                tempFile.delete();
                Log.w("nextapp.fx", "Temporary file \"" + tempFile.getAbsolutePath() + "\" deleted in finalize method.");
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            try {
                // Any runtime failure while reading the extras shows a toast and finishes the
                // activity.
                openedFromDetails = extras.getBoolean("OPENED_FROM_DETAILS", false);
            } catch(RuntimeException e) {
                Log.e("nextapp.fx", "Invalid extras sent to FX viewer: " + this.getClass().getName(), e);
                Toast.makeText(this, Strings.errorInvalidViewerExtras, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        try {
            // Any running copy is cancelled first, then the temporary file is deleted and the
            // field cleared.
            setCopyThread(null);
            
            if(tempFile != null && tempFile.exists()) {
                tempFile.delete();
                tempFile = null;
            }
        } finally {
            super.onDestroy();
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs a heap description; nothing is freed here.
        Log.d("nextapp.fx", "Low memory reported. " + MemoryInfo.describeHeap());
    }
}
