/*
 * Exception carrying an ErrorCode, whose name becomes the message. Wrapping another exception
 * records unkownError and keeps the original as the cause.
 */
package rar;

public class ArchiveException extends Exception {

    public enum ErrorCode {
        notImplementedYet,
        crcError,
        notRarArchive,
        badRarArchive,
        unkownError,
        headerNotInArchive,
        wrongHeaderType,
        ioError,
        rarEncryptedException;
    }

    private ErrorCode error;

    public ArchiveException(ErrorCode error) {
        super(error.name());
        this.error = error;
    }

    public ArchiveException(Exception e) {
        super(ErrorCode.unkownError.name(), e);
        this.error = ErrorCode.unkownError;
    }

}
