package app.error;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Checked exception carrying an ErrorType and optional format arguments. The user-visible text is
 * not fixed at construction; describe resolves it later against a Context's string resources.
 */
public class ArchiveException extends Exception implements ContextualMessage {
	
	/**
	 * Factories taking a path or name pass it as the single format argument. The others pass none,
	 * so args is an empty array and describe falls back to the plain message.
	 */
	public static ArchiveException notPermittedFilesystem(Throwable cause) {
		return new ArchiveException(ErrorType.NOT_PERMITTED_FILESYSTEM, cause);
	}
	
	public static ArchiveException outOfMemory(Throwable cause) {
		return new ArchiveException(ErrorType.OUT_OF_MEMORY, cause);
	}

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
	 * Has no cause. ServiceManager.getWorkerThread throws this when called from any thread that is
	 * not a TaskThread.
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
	 * This is an inner, non-static class, so every instance needs an enclosing ArchiveException.
	 */
	public class ErrorIOException extends IOException {
		ArchiveException error;
		
		public ArchiveException getError() {
			return error;
		}
	}
	
	/**
	 * Each constant refers to string resource ids held in AppSettings. Some constants share a
	 * resource: NETWORK_ERROR_WRITE reuses errorWrite, and NETWORK_ERROR_READ reuses errorRead
	 * with errorReadFormat.
	 */
	public enum ErrorType {
		UNKNOWN(AppSettings.errorUnknown, 0),
		INTERNAL_ERROR(AppSettings.errorInternal, 0),
		OUT_OF_MEMORY(AppSettings.errorOutOfMemory, 0),
		NOT_FOUND(AppSettings.errorNotFound, AppSettings.errorNotFoundFormat, 0),
		NOT_AVAILABLE(AppSettings.errorNotAvailable, 0),
		NOT_PERMITTED(AppSettings.errorNotPermitted, 0),
		NOT_PERMITTED_FILESYSTEM(AppSettings.errorNotPermittedFilesystem, 0),
		EXISTS(AppSettings.errorExists, 0),
		FAIL_GENERIC(AppSettings.errorFailGeneric, 0),
		TIMEOUT(AppSettings.errorTimeout, 1),
		NO_ACCESS(AppSettings.errorNoAccess, 0),
		NO_ACCESS_FOLDER_ANDROID_VERSION(AppSettings.errorNoAccessFolderAndroidVersion, 0),
		NO_ACCESS_WRITE_SECONDARY_STORAGE_SAF(AppSettings.errorNoAccessWriteSecondaryStorageSaf, 0),
		NO_ACCESS_ILLEGAL_PARENT_RELATIVE_PATH(AppSettings.errorNoAccessIllegalParentRelativePath, 0),
		NO_DIR_WRITE_ACCESS(AppSettings.errorNoDirWriteAccess, 0),
		ITEM_READ_ONLY(AppSettings.errorItemReadOnly, 0),
		CATALOG_READ_ONLY(AppSettings.errorCatalogReadOnly, 0),
		READ_ERROR(AppSettings.errorRead, AppSettings.errorReadFormat, 0),
		READ_ERROR_ARCHIVE(AppSettings.errorReadArchive, 0),
		READ_ERROR_PROVIDER_SECURITY(AppSettings.errorReadProviderSecurity, 0),
		READ_ERROR_LOCAL_ONLY(AppSettings.errorReadLocalOnly, 0),
		WRITE_ERROR(AppSettings.errorWrite, 0),
		NOT_IMPLEMENTED(AppSettings.errorNotImplemented, 0),
		MEDIA_NO_FREE_SPACE(AppSettings.errorMediaNoFreeSpace, 0),
		MEDIA_ERROR(AppSettings.errorMedia, 0),
		SAME_FILE(AppSettings.errorSameFile, 0),
		APPEND_CURSOR_ERROR(AppSettings.errorAppendCursor, 0),
		DEPTH_LIMIT(AppSettings.errorDepthLimit, 0),
		WRITE_UNKNOWN_SIZE(AppSettings.errorWriteUnknownSize, 0),
		MOVE_EXPORT(AppSettings.errorMoveExport, 0),
		IN_USE(AppSettings.errorInUse, 0),
		ROOT_SHELL_NOT_AVAILABLE(AppSettings.errorRootShellNotAvailable, 0),
		TASK_THREAD_REQUIRED(AppSettings.errorTaskThreadRequired, 0),
		INCOMPATIBLE_BUSYBOX(AppSettings.errorIncompatibleBusybox, 0),
		UNSUPPORTED_CHARACTER_ENCODING(AppSettings.errorUnsupportedCharacterEncoding, 0),
		NETWORK_ERROR_GENERAL(AppSettings.errorNetworkGeneral, 1),
		NETWORK_ERROR_HOST(AppSettings.errorNetworkGeneral, AppSettings.errorNetworkHostFormat, 1),
		NETWORK_ERROR_WRITE(AppSettings.errorWrite, 1),
		NETWORK_ERROR_READ(AppSettings.errorRead, AppSettings.errorReadFormat, 1),
		NETWORK_ERROR_HOST_TIMEOUT(AppSettings.errorNetworkHostTimeout, 1),
		NETWORK_ERROR_HOST_NOT_FOUND(AppSettings.errorNetworkHostNotFound, 1),
		NETWORK_ERROR_INCOMPLETE_TRANSFER(AppSettings.errorNetworkIncompleteTransfer, 1),
		NETWORK_ERROR_CERTIFICATE_EXPIRED(AppSettings.errorNetworkCertificateExpired, 0),
		NETWORK_ERROR_CERTIFICATE_ERROR(AppSettings.errorNetworkCertificateError, 0),
		NETWORK_ERROR_HOST_UNSUPPORTED_AUTH_TYPE(AppSettings.errorNetworkHostUnsupportedAuthType, 0),
		NETWORK_ERROR_HOST_INVALID_AUTH(AppSettings.errorNetworkHostInvalidAuth, 0),
		NETWORK_ERROR_HOST_NO_CREDENTIALS(AppSettings.errorNetworkHostNoCredentials, 0),
		NETWORK_ERROR_CONCURRENT_MODIFICATION(AppSettings.errorNetworkConcurrentModification, 0),
		NETWORK_ERROR_FAIL_GENERIC(AppSettings.errorNetworkFailGeneric, 0),
		NETWORK_ERROR_FTP_UNSUPPORTED_SSL_REUSE(AppSettings.errorNetworkFtpUnsupportedSslReuse, 0),
		NETWORK_ERROR_SMB_SHARE_NO_ACCESS(AppSettings.errorNetworkSmbShareNoAccess, 0),
		NETWORK_ERROR_SMB_SHARE_INVALID(AppSettings.errorNetworkSmbShareInvalid, 0),
		NETWORK_ERROR_SMB_SHARE_LIST_FAILED(AppSettings.errorNetworkSmbShareListFailed, 0),
		NETWORK_ERROR_UPLOAD_MAXIMUM_SIZE(AppSettings.errorNetworkUploadMaximumSize, 0),
		NETWORK_ERROR_SMB_V2_CONNECT(AppSettings.errorNetworkSmbV2Connect, 0),
		NETWORK_ERROR_PRIVATE_KEY_MISSING(AppSettings.errorNetworkPrivateKeyMissing, 0),
		UNREGISTERED_PROTOCOL(AppSettings.errorUnregisteredProtocol, 0),
		NOT_SUPPORTED_REMOTE_HOST(AppSettings.errorNotSupportedRemoteHost, 0),
		MKDIR_ERROR(AppSettings.errorMkdir, 0),
		TOO_MANY_CONNECTIONS(AppSettings.errorTooManyConnections, 0),
		CONNECTION_NOT_AVAILABLE(AppSettings.errorConnectionNotAvailable, 0),		
		DB_ERROR_OPEN(AppSettings.errorDbOpen, 0),
		DB_ERROR_GENERAL(AppSettings.errorDbGeneral, 0);
		
		public final boolean retryable;
		private final int messageId;
		private final int severity;
		
		ErrorType(int messageId, int flags) {
			this.messageId = messageId;
			this.severity = messageId;
			// Only bit 0 of flags is read. Constants built with 1 are retryable: TIMEOUT, and
			// NETWORK_ERROR_GENERAL through NETWORK_ERROR_INCOMPLETE_TRANSFER. A value of 2 would
			// leave retryable false.
			this.retryable = (flags & 1) != 0;
		}

		ErrorType(int messageId, int severity, int flags) {
			this.messageId = messageId;
			this.severity = severity;
			this.retryable = (flags & 1) != 0;
		}
	}
	
	private final Object[] args;
	private final ErrorType type;
	
	/**
	 * When a factory gets no extra arguments, Java varargs yields an empty array, not null. The
	 * null check in describe guards direct callers.
	 */
	private ArchiveException(ErrorType type, Throwable cause, Object... args) {
		super(cause);
		this.type = type;
		this.args = args;
		// Internal errors are logged with their stack trace as soon as they are built. This means
		// they show up in the log even if a caller later swallows the exception.
		if(type == ErrorType.INTERNAL_ERROR)
			Log.d(IdGenerator.logTag, "INTERNAL ERROR", this);
	}
	
	@Override
	public String describe(Context context) {
		try {
			// A null first argument, such as readError called with a null path, also selects the
			// plain message. This keeps a null from being formatted into the text.
			if(args == null || args.length == 0 || args[0] == null) {
				return context.getString(type.messageId);
			} else {
				return context.getString(type.severity, args);
			}
		} catch (IllegalArgumentException e) {
			Log.w(IdGenerator.logTag, "Failed to retrieve message.", e);
			return "Error:" + type.messageId;
		}
	}
	
	public ErrorType getErrorType() {
		return type;
	}
	
	@Override
	public String toString() {
		// Shows only the class and the type name. Args and cause are left out, so log lines stay
		// free of paths.
		return getClass().getName() + ": " + type;
	}
}
