/*
 * Returns the name shown for an open file: the file's own name, or the localized untitled string
 * when there is no file.
 */
package nextapp.fx.ui.textedit;

import android.content.Context;

import app.res.Strings;

import node.FileNode;

final class FileDisplayNames {

    static String getDisplayName(Context context, FileNode file) {
        if(file == null) {
            return context.getString(Strings.untitled);
        } else {
            return file.getName();
        }
    }
}
