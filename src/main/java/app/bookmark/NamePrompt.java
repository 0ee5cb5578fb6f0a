/*
 * Name source that starts with one suggested name; the edit dialog uses it in place of the default
 * folder names.
 */
package app.bookmark;

import app.icons.MutableFolderNames;

class NamePrompt extends MutableFolderNames {
    final LocationEditDialog dialog;
    final String prompt;

    NamePrompt(LocationEditDialog dialog, String prompt) {
        this.dialog = dialog;
        this.prompt = prompt;
        addName(prompt);
    }
}
