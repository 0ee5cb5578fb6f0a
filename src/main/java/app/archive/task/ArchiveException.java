/*
 * A checked exception that carries one archive failure reason and turns it into a localized
 * message through the given Context. Each known reason maps to its own string resource, and any
 * other value falls back to a general archive error string.
 */
package app.archive.task;

import android.content.Context;

import app.error.ContextualMessage;
import app.res.Strings;

class ArchiveException extends Exception implements ContextualMessage {

    public enum ErrorReason {
        CHECKSUM, SIZE
    }

    private final ErrorReason reason;

    ArchiveException(ErrorReason reason) {
        this.reason = reason;
    }

    @Override
    public String describe(Context context) {
        int resId;
        switch(reason) {
            case CHECKSUM:
                resId = Strings.checksumError;
                break;
            case SIZE:
                resId = Strings.sizeError;
                break;
            default:
                resId = Strings.archiveError;
                break;
        }

        return context.getString(resId);
    }
}
