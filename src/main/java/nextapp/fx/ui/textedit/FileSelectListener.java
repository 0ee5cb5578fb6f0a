/*
 * Receives the file picked in the open dialog together with its character set name, which may be
 * null.
 */
package nextapp.fx.ui.textedit;

import node.FileNode;

interface FileSelectListener {
    void onFileSelected(FileNode file, String characterSet);
}
