/*
 * Creates a new file in a container, either empty or filled with an OfficeTemplate's bytes copied
 * in 4096-byte chunks. It refuses a name already taken and turns any IOException, including one
 * from measuring the template, into a write error naming the file.
 */
package office.template;

import android.content.Context;

import app.error.ArchiveException;

import app.task.CancelException;

import node.ContainerNode;
import node.FileNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TemplateCopier {
    public static FileNode copyTemplate(Context context, ContainerNode target, String fileName, OfficeTemplate template) throws ArchiveException, CancelException {
        if (!target.isNameFree(context, fileName)) {
            throw ArchiveException.exists(null, fileName);
        }
        FileNode file = target.getFile(context, fileName);
        byte[] buffer = new byte[4096];
        try {
            // The template's size is passed before the copy; a null template gives 0 and leaves an
            // empty file.
            OutputStream out = file.openOutputStream(context, template == null ? 0L : template.getSize(context));
            try {
                if (template == null) return file;
                InputStream in = template.openStream(context);
                try {
                    while (true) {
                        int read = in.read(buffer);
                        if (read == -1) break;
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                return file;
            } finally {
                // Runs on every exit, so the output is closed even when the template is null or
                // the copy fails.
                out.close();
            }
        } catch (IOException e) {
            throw ArchiveException.writeError(e, fileName);
        }
    }
}
