/*
 * Holds static text-file helpers for the editor. getFileFromUri turns a file or content URI into a
 * readable FileNode. readText decodes a stream into text, detecting the charset when none is given
 * and enforcing size limits. writeText encodes the text, writes it in chunks with progress and
 * cancellation, and reports each failure through the callback as a string id. After a successful
 * write, a special node also receives the mode, owner and group from the options.
 */
package nextapp.fx.ui.textedit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.task.CancelException;

import app.error.ArchiveException;

import node.ActionableNode;
import node.FileNode;
import node.SpecialNode;

import app.mime.MediaFileUtils;
import app.mime.MountTable;

import meta.FileMeta;

import app.res.Strings;

import app.charset2.EncodingDetectingStream;

import nextapp.fx.dirimpl.file.AbstractFileEntry;
import nextapp.fx.dirimpl.file.FileEntries;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

class TextFileHelper {

    /**
     * Holds the decoded text together with the charset that was actually used to decode it.
     */
    static class TextData {
        final CharSequence text;
        final String charset;

        TextData(CharSequence text, String charset) {
            this.text = text;
            this.charset = charset;
        }
    }

    /**
     * Returns null for a missing scheme, any scheme other than file or content, an unresolved
     * path, a file that is missing or unreadable, an entry that is not a FileNode, or an
     * ArchiveException.
     */
    static FileNode getFileFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }

        File file = null;

        if (scheme.equals("file")) {
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            file = new File(path);
        } else if (scheme.equals("content")) {
            file = MediaFileUtils.getPathFromContentUri(context, uri);
        }

        if (file == null) {
            return null;
        }

        if (!file.exists() || !file.canRead()) {
            return null;
        }

        try {
            AbstractFileEntry fileSpace = FileEntries.getEntryForPath(context, file.getAbsolutePath());
            if (fileSpace instanceof FileNode) {
                return ((FileNode) fileSpace);
            }
            return null;
        } catch (ArchiveException e) {
            return null;
        }
    }

    /**
     * A file counts as read-only only when it is actionable and its mount preview exists and is
     * marked read-only; every other node reports false.
     */
    private static boolean isReadOnly(Context context, FileNode file) throws ArchiveException, CancelException {
        if (file instanceof ActionableNode) {
            MountTable.MountEntry mountPreview = ((ActionableNode) file).getPreview(context);
            return mountPreview != null && mountPreview.isReadOnly();
        }
        return false;
    }

    /**
     * Being static and synchronized, this lets only one read run at a time across all callers. A
     * null stream gives empty text labeled UTF-8.
     */
    static synchronized TextData readText(InputStream _in, String charset) throws IOException {
        String usedCharset;
        InputStream in = _in;
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            if (in == null) {
                return new TextData(sb, "UTF-8");
            }

            // Detection runs only when the caller passed no charset. The detecting stream is
            // closed if detection fails; otherwise reading continues through it.
            if (charset == null) {
                EncodingDetectingStream encodingDetectingStream = new EncodingDetectingStream(in);
                try {
                    charset = encodingDetectingStream.getEncoding();
                } catch (IOException e) {
                    encodingDetectingStream.close();
                    throw e;
                }

                in = encodingDetectingStream;
            }

            // Both a charset that could not be detected and one the platform does not support fall
            // back to UTF-8.
            if (charset == null) {
                charset = "UTF-8";
            }

            if (!Charset.isSupported(charset)) {
                charset = "UTF-8";
            }

            InputStreamReader inputStreamReader = new InputStreamReader(in, charset);

            br = new BufferedReader(inputStreamReader);

            int charCount = 0;
            int lineCount = 0;
            String line;

            try {
                // readLine drops terminators and each line is re-appended with '\n', so "\r\n"
                // becomes "\n" and a final line always ends with '\n'. The added character is
                // included in charCount.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                    charCount += line.length() + 1;
                    lineCount++;
                    // The limits are checked after the line is appended. More than 51,200 lines
                    // raises a line-limited ReadLimitException; more than 1,048,576 characters
                    // raises a character-limited one.
                    if (lineCount > 50 * 1024) {
                        throw new ReadLimitException(true);
                    }
                    if (charCount > 1024 * 1024) {
                        throw new ReadLimitException(false);
                    }
                }
            } catch (OutOfMemoryError oome) {
                Log.w("nextapp.fx", "Out of memory reading file, Line " + lineCount +
                        ", Character " + charCount + ".", oome);
                throw new ReadLimitException(false);
            }

            usedCharset = charset;
        } finally {
            // Closing the reader also closes the stream beneath it, including the caller's stream.
            if (br != null) {
                br.close();
            }
        }
        return new TextData(sb, usedCharset);
    }


    interface TextCallback {
        void onProgress(int percent);
        void onError(int titleId);
        void onComplete();
        boolean isCancelled();
    }

    /**
     * Every outcome ends in exactly one callback: onComplete, or onError with a message id.
     * Cancellation is reported as a save error.
     */
    static void writeText(Context context, FileNode file, String text, String charset, FileMeta options, TextCallback callback) {
        OutputStream output = null;
        // Once a write error has been handled, a failure to close is not reported again.
        boolean reportCloseError = true;
        boolean closeFailed = false;
        try {
            byte[] data;
            try {
                // The whole text is encoded up front, so an unsupported charset fails before the
                // file is opened.
                data = text.getBytes(charset);
            } catch (OutOfMemoryError oome) {
                callback.onError(Strings.save_error_memory);
                return;
            } catch (UnsupportedEncodingException e) {
                callback.onError(Strings.save_error_prepare);
                return;
            }

            try {
                output = file.openOutputStream(context, data.length);
            } catch (ArchiveException ae) {
                callback.onError(Strings.save_error_prepare);
                return;
            }

            int offset = 0;
            int length = data.length;
            // Data is written in 4096-byte chunks. Progress runs from 0 to 1000, and for a
            // 10,000-byte file the first chunk reports 4096 * 1000 / 10000 = 409. The long
            // multiply keeps files over about 2 MB from overflowing. Empty text skips the loop, so
            // there is no division by zero.
            while (!callback.isCancelled() && offset < length) {
                int bytes = Math.min(4096, length - offset);
                output.write(data, offset, bytes);
                offset += bytes;
                callback.onProgress((int) ((offset * 1000L) / length));
            }
        } catch (CancelException e) {
            callback.onError(Strings.save_error);
            return;
        } catch (IOException e) {
            // After a write error has been reported, a failure in close stays silent. The
            // read-only check supplies the more specific message when it succeeds.
            reportCloseError = false;
            try {
                if (isReadOnly(context, file)) {
                    callback.onError(Strings.save_error_read_only);
                    return;
                }
            } catch (CancelException ignored) {
            } catch (ArchiveException ignored) {
                Log.e("nextapp.fx", "Error determining if file's containing filesystem is read-only.", e);
            }
            callback.onError(Strings.save_error);
            return;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                    // closeFailed also stops the normal path below when close fails after a
                    // complete write.
                    closeFailed = true;
                    if (reportCloseError) {
                        callback.onError(Strings.save_error);
                    }
                }
            }
        }
        if (closeFailed) {
            return;
        }

        // This only runs when the write was not cancelled, the node is special and options were
        // given. Each non-null field of the options is passed to the matching SpecialNode call,
        // and any failure there becomes a save error.
        if (!callback.isCancelled() && file instanceof SpecialNode && options != null) {
            try {
                SpecialNode specialFile = (SpecialNode) file;

                if (options.mode != null) {
                    specialFile.canPerform(context, options.mode);
                }
                if (options.owner != null) {
                    specialFile.canWrite(context, options.owner);
                }
                if (options.group != null) {
                    specialFile.canRead(context, options.group);
                }
            } catch (CancelException | ArchiveException e) {
                callback.onError(Strings.save_error);
                return;
            }
        }

        // A cancellation seen at any point, even after every byte was written, is reported as an
        // error rather than completion.
        if (callback.isCancelled()) {
            callback.onError(Strings.save_error);
        } else {
            callback.onComplete();
        }
    }

    static class ReadLimitException extends IOException {
        /**
         * True when the line limit was hit, false when the character limit or memory ran out.
         */
        final boolean lineLimited;

        private ReadLimitException(boolean lineLimited) {
            this.lineLimited = lineLimited;
        }
    }
}
