/*
 * Represents an application failure as an ErrorType plus optional format arguments, and turns it
 * into localized text through an Android Context. Instances are created only through the static
 * factories. Each factory chooses the type and passes the cause and, for some types, one path or
 * item name. describe uses the plain message when there is no usable first argument, and otherwise
 * formats the arguments into the resource held in severity. Callers can read getErrorType and its
 * retryable flag to decide how to react. Constructing an INTERNAL_ERROR logs it at once.
 */
package app.error;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import app.res.Strings;

/**
 * A checked exception, so callers must declare or catch it; ServiceManager's undeclared throw is
 * the exception to that.
 */
public class ArchiveException extends Exception implements ContextualMessage {
	
	/**
	 * Factories without a path or name leave args as an empty array, so describe always shows the
	 * plain messageId text for them.
	 */
	public static ArchiveException notPermittedFilesystem(Throwable cause) {
		return new ArchiveException(ErrorType.NOT_PERMITTED_FILESYSTEM, cause);
	}
	
	public static ArchiveException outOfMemory(Throwable cause) {
		return new ArchiveException(ErrorType.OUT_OF_MEMORY, cause);
	}

	/**
	 * The path becomes args[0]: readError(e, "/a") formats "/a" into errorReadFormat, while a null
	 * path falls back to errorRead.
	 */
	public static ArchiveException readError(Throwable cause, String path) {
		return new ArchiveException(ErrorType.READ_ERROR, cause, path);
	}
	
	public static ArchiveException readErrorArchive(Throwable cause, String path) {
		return new ArchiveException(ErrorType.READ_ERROR_ARCHIVE, cause, path);
	}
	
	public static ArchiveException readErrorLocalOnly(Throwable cause, String path) {
		return new ArchiveException(ErrorType.READ_ERROR_LOCAL_ONLY, cause, path);
	}
	
	public static ArchiveException readErrorProviderSecurity(Throwable cause) {
		return new ArchiveException(ErrorType.READ_ERROR_PROVIDER_SECURITY, cause);
	}
	
	
	public static ArchiveException rootShellNotAvailable(Throwable cause) {
		return new ArchiveException(ErrorType.ROOT_SHELL_NOT_AVAILABLE, cause);
	}
	
	public static ArchiveException sameFile(Throwable cause) {
		return new ArchiveException(ErrorType.SAME_FILE, cause);
	}

	/**
	 * The only factory with no cause, so getCause() returns null. ServiceManager.getWorkerThread
	 * throws it when called outside a TaskThread.
	 */
	public static ArchiveException taskThreadRequired() {
		return new ArchiveException(ErrorType.TASK_THREAD_REQUIRED, null);
	}

	public static ArchiveException tooManyConnections(Throwable cause) {
		return new ArchiveException(ErrorType.TOO_MANY_CONNECTIONS, cause);
	}
	
	public static ArchiveException unknown(Throwable cause) {
		return new ArchiveException(ErrorType.UNKNOWN, cause);
	}
	
	public static ArchiveException unregisteredProtocol(Throwable cause, String path) {
		return new ArchiveException(ErrorType.UNREGISTERED_PROTOCOL, cause, path);
	}
	
	public static ArchiveException writeError(Throwable cause, String path) {
		return new ArchiveException(ErrorType.WRITE_ERROR, cause, path);
	}
	
	public static ArchiveException appendCursorError(Throwable cause, String path) {
		return new ArchiveException(ErrorType.APPEND_CURSOR_ERROR, cause, path);
	}
	
	/**
	 * CATALOG_READ_ONLY has no separate format resource, so the catalog name is formatted into
	 * errorCatalogReadOnly itself.
	 */
	public static ArchiveException catalogReadOnly(Throwable cause, String catalogName) {
		return new ArchiveException(ErrorType.CATALOG_READ_ONLY, cause, catalogName);
	}
	
	public static ArchiveException connectionNotAvailable(Throwable cause) {
		return new ArchiveException(ErrorType.CONNECTION_NOT_AVAILABLE, cause);
	}
	
	public static ArchiveException dbErrorGeneral(Throwable cause) {
		return new ArchiveException(ErrorType.DB_ERROR_GENERAL, cause);
	}
	
	public static ArchiveException dbErrorOpen(Throwable cause) {
		return new ArchiveException(ErrorType.DB_ERROR_OPEN, cause);
	}
	
	public static ArchiveException depthLimit(Throwable cause) {
		return new ArchiveException(ErrorType.DEPTH_LIMIT, cause);
	}
	
	public static ArchiveException failGeneric(Throwable cause) {
		return new ArchiveException(ErrorType.FAIL_GENERIC, cause);
	}
	
	public static ArchiveException exists(Throwable cause, String path) {
		return new ArchiveException(ErrorType.EXISTS, cause, path);
	}
	
	public static ArchiveException inUse(Throwable cause, String path) {
		return new ArchiveException(ErrorType.IN_USE, cause, path);
	}
	
	public static ArchiveException moveExport(Throwable cause, String path) {
		return new ArchiveException(ErrorType.MOVE_EXPORT, cause, path);
	}
	
	public static ArchiveException passwordRequired(Throwable cause, String itemName) {
		return new ArchiveException(ErrorType.PASSWORD_REQUIRED, cause, itemName);
	}
	
	public static ArchiveException notFound(Throwable cause, String path) {
		return new ArchiveException(ErrorType.NOT_FOUND, cause, path);
	}
	
	public static ArchiveException itemReadOnly(Throwable cause, String itemName) {
		return new ArchiveException(ErrorType.ITEM_READ_ONLY, cause, itemName);
	}
	
	public static ArchiveException incompatibleBusybox(Throwable cause) {
		return new ArchiveException(ErrorType.INCOMPATIBLE_BUSYBOX, cause);
	}
	
	public static ArchiveException internalError(Throwable cause) {
		return new ArchiveException(ErrorType.INTERNAL_ERROR, cause);
	}
	
	public static ArchiveException mediaNoFreeSpace(Throwable cause) {
		return new ArchiveException(ErrorType.MEDIA_NO_FREE_SPACE, cause);
	}
	
	public static ArchiveException mkdirError(Throwable cause, String path) {
		return new ArchiveException(ErrorType.MKDIR_ERROR, cause, path);
	}
	
	public static ArchiveException noAccess(Throwable cause, String path) {
		return new ArchiveException(ErrorType.NO_ACCESS, cause, path);
	}
	
	public static ArchiveException noAccessFolderAndroidVersion(Throwable cause, String path) {
		return new ArchiveException(ErrorType.NO_ACCESS_FOLDER_ANDROID_VERSION, cause, path);
	}
	
	public static ArchiveException noAccessWriteSecondaryStorageSaf(Throwable cause, String path) {
		return new ArchiveException(ErrorType.NO_ACCESS_WRITE_SECONDARY_STORAGE_SAF, cause, path);
	}
	
	public static ArchiveException noAccessIllegalParentRelativePath(Throwable cause, String path) {
		return new ArchiveException(ErrorType.NO_ACCESS_ILLEGAL_PARENT_RELATIVE_PATH, cause, path);
	}
	
	public static ArchiveException noDirWriteAccess(Throwable cause, String path) {
		return new ArchiveException(ErrorType.NO_DIR_WRITE_ACCESS, cause, path);
	}
	
	public static ArchiveException notAvailable(Throwable cause) {
		return new ArchiveException(ErrorType.NOT_AVAILABLE, cause);
	}
	
	public static ArchiveException notImplemented(Throwable cause) {
		return new ArchiveException(ErrorType.NOT_IMPLEMENTED, cause);
	}
	
	public static ArchiveException notPermitted(Throwable cause) {
		return new ArchiveException(ErrorType.NOT_PERMITTED, cause);
	}
	
	
	/**
	 * A non-static inner class, so creating one needs an enclosing ArchiveException instance. No
	 * constructor or setter takes error, so only code in app.error can assign it; getError returns
	 * null if it was never set.
	 */
	public class ErrorIOException extends IOException {
		ArchiveException error;
		
		public ArchiveException getError() {
			return error;
		}
	}
	
	/**
	 * Each constant refers to string resource ids held in Strings. Some constants share a
	 * resource: NETWORK_ERROR_WRITE reuses errorWrite, and NETWORK_ERROR_READ reuses errorRead
	 * with errorReadFormat.
	 */
	public enum ErrorType {
		UNKNOWN(Strings.errorUnknown, 0),
		INTERNAL_ERROR(Strings.errorInternal, 0),
		OUT_OF_MEMORY(Strings.errorOutOfMemory, 0),
		/**
		 * Three-int form: the second id is the format resource used when an argument is supplied.
		 * NOT_FOUND, READ_ERROR, NETWORK_ERROR_HOST and NETWORK_ERROR_READ are the only constants
		 * of this form.
		 */
		NOT_FOUND(Strings.errorNotFound, Strings.errorNotFoundFormat, 0),
		NOT_AVAILABLE(Strings.errorNotAvailable, 0),
		NOT_PERMITTED(Strings.errorNotPermitted, 0),
		NOT_PERMITTED_FILESYSTEM(Strings.errorNotPermittedFilesystem, 0),
		EXISTS(Strings.errorExists, 0),
		FAIL_GENERIC(Strings.errorFailGeneric, 0),
		/**
		 * A flags value of 1 sets retryable. TIMEOUT and the seven constants from
		 * NETWORK_ERROR_GENERAL through NETWORK_ERROR_INCOMPLETE_TRANSFER are the only retryable
		 * types.
		 */
		TIMEOUT(Strings.errorTimeout, 1),
		NO_ACCESS(Strings.errorNoAccess, 0),
		NO_ACCESS_FOLDER_ANDROID_VERSION(Strings.errorNoAccessFolderAndroidVersion, 0),
		NO_ACCESS_WRITE_SECONDARY_STORAGE_SAF(Strings.errorNoAccessWriteSecondaryStorageSaf, 0),
		NO_ACCESS_ILLEGAL_PARENT_RELATIVE_PATH(Strings.errorNoAccessIllegalParentRelativePath, 0),
		NO_DIR_WRITE_ACCESS(Strings.errorNoDirWriteAccess, 0),
		ITEM_READ_ONLY(Strings.errorItemReadOnly, 0),
		CATALOG_READ_ONLY(Strings.errorCatalogReadOnly, 0),
		READ_ERROR(Strings.errorRead, Strings.errorReadFormat, 0),
		READ_ERROR_ARCHIVE(Strings.errorReadArchive, 0),
		READ_ERROR_PROVIDER_SECURITY(Strings.errorReadProviderSecurity, 0),
		READ_ERROR_LOCAL_ONLY(Strings.errorReadLocalOnly, 0),
		WRITE_ERROR(Strings.errorWrite, 0),
		NOT_IMPLEMENTED(Strings.errorNotImplemented, 0),
		MEDIA_NO_FREE_SPACE(Strings.errorMediaNoFreeSpace, 0),
		MEDIA_ERROR(Strings.errorMedia, 0),
		SAME_FILE(Strings.errorSameFile, 0),
		APPEND_CURSOR_ERROR(Strings.errorAppendCursor, 0),
		DEPTH_LIMIT(Strings.errorDepthLimit, 0),
		WRITE_UNKNOWN_SIZE(Strings.errorWriteUnknownSize, 0),
		MOVE_EXPORT(Strings.errorMoveExport, 0),
		IN_USE(Strings.errorInUse, 0),
		ROOT_SHELL_NOT_AVAILABLE(Strings.errorRootShellNotAvailable, 0),
		TASK_THREAD_REQUIRED(Strings.errorTaskThreadRequired, 0),
		INCOMPATIBLE_BUSYBOX(Strings.errorIncompatibleBusybox, 0),
		UNSUPPORTED_CHARACTER_ENCODING(Strings.errorUnsupportedCharacterEncoding, 0),
		NETWORK_ERROR_GENERAL(Strings.errorNetworkGeneral, 1),
		/**
		 * Shares errorNetworkGeneral with NETWORK_ERROR_GENERAL for the plain text, but adds a
		 * host format resource.
		 */
		NETWORK_ERROR_HOST(Strings.errorNetworkGeneral, Strings.errorNetworkHostFormat, 1),
		NETWORK_ERROR_WRITE(Strings.errorWrite, 1),
		NETWORK_ERROR_READ(Strings.errorRead, Strings.errorReadFormat, 1),
		NETWORK_ERROR_HOST_TIMEOUT(Strings.errorNetworkHostTimeout, 1),
		NETWORK_ERROR_HOST_NOT_FOUND(Strings.errorNetworkHostNotFound, 1),
		NETWORK_ERROR_INCOMPLETE_TRANSFER(Strings.errorNetworkIncompleteTransfer, 1),
		NETWORK_ERROR_CERTIFICATE_EXPIRED(Strings.errorNetworkCertificateExpired, 0),
		NETWORK_ERROR_CERTIFICATE_ERROR(Strings.errorNetworkCertificateError, 0),
		NETWORK_ERROR_HOST_UNSUPPORTED_AUTH_TYPE(Strings.errorNetworkHostUnsupportedAuthType, 0),
		NETWORK_ERROR_HOST_INVALID_AUTH(Strings.errorNetworkHostInvalidAuth, 0),
		NETWORK_ERROR_HOST_NO_CREDENTIALS(Strings.errorNetworkHostNoCredentials, 0),
		NETWORK_ERROR_CONCURRENT_MODIFICATION(Strings.errorNetworkConcurrentModification, 0),
		NETWORK_ERROR_FAIL_GENERIC(Strings.errorNetworkFailGeneric, 0),
		NETWORK_ERROR_FTP_UNSUPPORTED_SSL_REUSE(Strings.errorNetworkFtpUnsupportedSslReuse, 0),
		NETWORK_ERROR_SMB_SHARE_NO_ACCESS(Strings.errorNetworkSmbShareNoAccess, 0),
		NETWORK_ERROR_SMB_SHARE_INVALID(Strings.errorNetworkSmbShareInvalid, 0),
		NETWORK_ERROR_SMB_SHARE_LIST_FAILED(Strings.errorNetworkSmbShareListFailed, 0),
		NETWORK_ERROR_UPLOAD_MAXIMUM_SIZE(Strings.errorNetworkUploadMaximumSize, 0),
		NETWORK_ERROR_SMB_V2_CONNECT(Strings.errorNetworkSmbV2Connect, 0),
		NETWORK_ERROR_PRIVATE_KEY_MISSING(Strings.errorNetworkPrivateKeyMissing, 0),
		UNREGISTERED_PROTOCOL(Strings.errorUnregisteredProtocol, 0),
		NOT_SUPPORTED_REMOTE_HOST(Strings.errorNotSupportedRemoteHost, 0),
		MKDIR_ERROR(Strings.errorMkdir, 0),
		TOO_MANY_CONNECTIONS(Strings.errorTooManyConnections, 0),
		CONNECTION_NOT_AVAILABLE(Strings.errorConnectionNotAvailable, 0),		
		DB_ERROR_OPEN(Strings.errorDbOpen, 0),
		DB_ERROR_GENERAL(Strings.errorDbGeneral, 0),
		PASSWORD_REQUIRED(Strings.errorPasswordRequired, 0);
		
		/**
		 * True exactly when bit 0 of flags is set; other flag bits are ignored.
		 */
		public final boolean retryable;
		/**
		 * Resource shown when there is no usable argument, and the number reported if formatting
		 * fails.
		 */
		private final int messageId;
		/**
		 * Holds the resource id that describe formats the arguments into; it equals messageId
		 * unless a format resource was given.
		 */
		private final int severity;
		
		ErrorType(int messageId, int flags) {
			this.messageId = messageId;
			// Without a separate format resource, arguments are formatted into the plain message
			// itself.
			this.severity = messageId;
			this.retryable = (flags & 1) != 0;
		}

		ErrorType(int messageId, int severity, int flags) {
			this.messageId = messageId;
			this.severity = severity;
			this.retryable = (flags & 1) != 0;
		}
	}
	
	/**
	 * Never null when built by the factories, because the varargs call always yields an array. It
	 * can still contain a null, as from readError with a null path.
	 */
	private final Object[] args;
	private final ErrorType type;
	
	/**
	 * Private, so the factories are the only way to create instances.
	 */
	private ArchiveException(ErrorType type, Throwable cause, Object... args) {
		super(cause);
		this.type = type;
		this.args = args;
		// Logged at construction with this exception as the throwable, so the stack trace is
		// recorded even if the exception is never thrown.
		if(type == ErrorType.INTERNAL_ERROR)
			Log.d(IdGenerator.logTag, "INTERNAL ERROR", this);
	}
	
	@Override
	public String describe(Context context) {
		try {
			// A null first argument, such as readError called with a null path, also selects the
			// plain message, formatted with an empty value. This keeps a null from being formatted
			// into the text.
			if(args == null || args.length == 0 || args[0] == null) {
				// Passing "" still runs the text through formatting, so a placeholder in the plain
				// message comes out empty.
				return context.getString(type.messageId, "");
			} else {
				// Every element of args is supplied. A format resource with more placeholders than
				// args raises an IllegalFormatException, which is caught below.
				return context.getString(type.severity, args);
			}
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException covers java.util.IllegalFormatException from a bad format.
			// The fallback shows the raw resource number: "Error:" followed by messageId.
			Log.w(IdGenerator.logTag, "Failed to retrieve message.", e);
			return "Error:" + type.messageId;
		}
	}
	
	public ErrorType getErrorType() {
		return type;
	}
	
	/**
	 * Reports only the class name and type, such as app.error.ArchiveException: READ_ERROR; args
	 * and the cause's message are left out.
	 */
	@Override
	public String toString() {
		return getClass().getName() + ": " + type;
	}
}
