package app.bookmark;

import suggestion.SuggestionCollection;

/**
 * A suggestion source whose text starts as the prompt given for the dialog's name field.
 */
class NamePrompt extends SuggestionCollection {
    final LocationEditDialog dialog;
    final String prompt;

    NamePrompt(LocationEditDialog dialog, String prompt) {
        this.dialog = dialog;
        this.prompt = prompt;
        setText(prompt);
    }
}
