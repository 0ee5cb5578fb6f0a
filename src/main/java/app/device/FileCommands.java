/*
 * Runs file, mount and package operations through an InteractiveShell by building command lines
 * with quoted arguments and parsing their text output. The listing methods run ls and pass each
 * line to parseLsLine. That method uses LS_LINE_PATTERN, parseMode, the shared DATE_FORMAT and the
 * cached mount table to build FileEntry objects; listFiles and listFile call MountTable.getMounts
 * before parsing. Except in testShellAccess, each IOException from the shell is turned by
 * toShellException into a ShellException whose reason comes from the error message.
 * getDirectorySizes turns du output into byte sizes, and remount reloads the mount table after
 * changing a mount.
 */
package app.device;

import android.util.Log;

import app.core.DebugFlags;
import app.error.FilePath;
import app.error.IdGenerator;

import app.mime.MountTable;
import app.mime.PathUtils;

import app.task.CancelException;
import app.task.TaskThread;

import app.core3.ObjectUtils;

import app.util2.ArchiveEntryName;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileCommands {
    /**
     * Group 1 is the leading run of digits (the du size, possibly empty) and group 2 is the rest
     * after whitespace (the path). Both parts may be empty, so find() matches every line, and a
     * line is rejected only later, when group 1 fails to parse as a long.
     */
    private static final Pattern DU_LINE_PATTERN = Pattern.compile("(\\d*)\\s*(.*)");
    /**
     * Groups: 1 type character, 2 the nine permission characters, 3 link count, 4 owner, 5 group,
     * 6 size or a "major, minor" pair for device nodes, 7 date, time and zone, 8 everything after
     * that, which is the name plus any " -> target". CASE_INSENSITIVE lets upper-case S and T
     * permission letters match [a-z-].
     */
    private static final Pattern LS_LINE_PATTERN =
            Pattern.compile("^\\s*([a-z-])([a-z-]{9})\\s+(\\d+)\\s+(\\w+)\\s+(\\w+)\\s+(\\d*(?:,\\s+\\d+)?)\\s+(\\w+-\\w+-\\w+\\s+\\w+:\\w+:\\w+\\s\\S+)\\s(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the date format printed by ls --full-time after the fractional seconds; "HH" is the
     * 24-hour field. SimpleDateFormat is not
     * thread-safe, and this instance is shared by every caller of parseLsLine.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    /**
     * Group 1 is greedy, so the split is at the last " -> ": "a -> b -> c" gives name "a -> b" and
     * target "c".
     */
    private static final Pattern SYMLINK_PATTERN = Pattern.compile("(.*)\\s+->\\s+(.*)");

    /**
     * Converts the nine rwx characters from ls into octal permission bits, returning 0 for null or
     * for fewer than nine characters. Example: "rwsr-x--T" gives 0400 | 0200 | 04100 | 0040 | 0010
     * | 01000 = 05750.
     */
    private static int parseMode(String modeString) {
        int mode = 0;

        if(modeString == null) {
            return mode;
        }

        char[] chars = modeString.toCharArray();
        
        /* Quit if string is not long enough (9 items required) */
        if(chars.length < 9) {
            return mode;
        }
        
        if(chars[0] == 'r') {
            mode |= 0400;
        }
        if(chars[1] == 'w') {
            mode |= 0200;
        }
        if(chars[2] == 'x') {
            mode |= 0100;
        }
        if(chars[3] == 'r') {
            mode |= 0040;
        }
        if(chars[4] == 'w') {
            mode |= 0020;
        }
        if(chars[5] == 'x') {
            mode |= 0010;
        }
        if(chars[6] == 'r') {
            mode |= 0004;
        }
        if(chars[7] == 'w') {
            mode |= 0002;
        }
        if(chars[8] == 'x') {
            mode |= 0001;
        }
        // A lower-case s or t means the special bit plus execute, so it also sets the execute bit.
        // An upper-case letter sets only the special bit.
        if(chars[2] == 's') {
            mode |= 04100;
        } else if(chars[2] == 'S') {
            mode |= 04000;
        }
        if(chars[5] == 's') {
            mode |= 02010;
        } else if(chars[5] == 'S') {
            mode |= 02000;
        }
        if(chars[8] == 't') {
            mode |= 01001;
        } else if(chars[8] == 'T') {
            mode |= 01000;
        }

        return mode;
    }

    /**
     * Runs "true" as the normal user first, then as root, and returns at the first failure, so
     * root is not tried when the user shell fails. NOT_TESTED, FAIL_START and
     * FAIL_CANNOT_EXEC_BUSYBOX are never returned here.
     */
    public static TestResult testShellAccess() {
        /* Test regular shell */
        try {
            ShellExec.readOutput(ShellType.USER, "true");
        } catch(IOException e) {
            Log.w(IdGenerator.logTag, "ShellCommand test failed: cannot execute \"true\" as normal user.");
            return TestResult.FAIL_CANNOT_EXEC_USER;
        }

        /* Test root shell */
        try {
            ShellExec.readOutput(ShellType.ROOT, "true");
        } catch(IOException e) {
            Log.w(IdGenerator.logTag, "ShellCommand test failed: cannot execute commands as root user.");
            return TestResult.FAIL_CANNOT_EXEC_ROOT;
        }

        return TestResult.OK;
    }

    /**
     * Sets the group of path itself without following a symlink (-h), preferring the numeric id
     * over the quoted name. It returns false only when the failure maps to NOT_PERMITTED and
     * throws on any other failure. A group with neither id nor name throws UNKNOWN directly,
     * because that ShellException is not an IOException and escapes the catch.
     */
    public static boolean chgrp(InteractiveShell shell, ArchiveEntryName group, String path) throws ShellException {
        String prefix = shell.getName();
        try {
            String gid;
            // An id of -1 means only the name is known
            if(group.rank != -1) {
                gid = String.valueOf(group.rank);
            } else if(group.label != null) {
                gid = ShellUtils.quote(group.label);
            } else {
                throw new ShellException(ShellException.ErrorReason.UNKNOWN, null);
            }

            // The command is prefixed with shell.getName(); its output is ignored, and success
            // means only that no IOException was raised.
            shell.execToString(prefix + " chgrp -h " + gid + " " + ShellUtils.quote(path));
            return true;
        } catch(IOException e) {
            ShellException se = toShellException(e);
            if(se.reason != ShellException.ErrorReason.NOT_PERMITTED) {
				throw se;
			}
            return false;
        }
    }

    /**
     * Formats the mode with FileEntry2.formatMode; like chgrp, it returns false on NOT_PERMITTED
     * and throws on any other failure.
     */
    public static boolean chmod(InteractiveShell shell, int mode, String path) throws ShellException {
        String prefix = shell.getName();
        try {
            shell.execToString(prefix + " chmod " + FileEntry2.formatMode(mode) +
                    " " + ShellUtils.quote(path));
            return true;
        } catch(IOException e) {
            ShellException se = toShellException(e);
            if(se.reason != ShellException.ErrorReason.NOT_PERMITTED) {
				throw se;
			}
            return false;
        }
    }

    /**
     * Same id-or-name choice and false-versus-throw rule as chgrp, applied to the owner with chown
     * -h.
     */
    public static boolean chown(InteractiveShell shell, ArchiveEntryName owner, String path) throws ShellException {
        String prefix = shell.getName();
        try {
            String uid;
            // An id of -1 means only the name is known
            if(owner.rank != -1) {
                uid = String.valueOf(owner.rank);
            } else if(owner.label != null) {
                uid = ShellUtils.quote(owner.label);
            } else {
                throw new ShellException(ShellException.ErrorReason.UNKNOWN, null);
            }

            shell.execToString(prefix + " chown -h " + uid + " " + ShellUtils.quote(path));
            return true;
        } catch(IOException e) {
            ShellException se = toShellException(e);
            if(se.reason != ShellException.ErrorReason.NOT_PERMITTED) {
				throw se;
			}
            return false;
        }
    }

    /**
     * Returns sizes in bytes from du -xk, which stays on the target's filesystem and reports
     * kibibytes. Without relative, the keys are the normalized paths du prints. With relative, the
     * target itself is keyed "/", each direct child is keyed by its name and deeper paths are
     * dropped. Cancellation is checked before each line.
     */
    public static Map<String, Long> getDirectorySizes(InteractiveShell shell, String targetDir, boolean relative) throws ShellException, CancelException {
        String prefix = shell.getName();
        BufferedReader in = null;
        // The trailing slash is normalized here and on every du path, so that the equals check
        // below matches the target whether or not either string ended in a slash.
        targetDir = PathUtils.normalizeTrailingSlash(targetDir, false);
        Map<String, Long> sizeMap = new HashMap<>();
        ShellException exception = null;
        try {
            String argDir = ShellUtils.quote(targetDir);
            in = shell.execReader(
					prefix + " du -xk " + argDir,
					(input) -> Log.w(IdGenerator.logTag, input));
            FilePath targetPath = new FilePath(targetDir);

            String input;
            // Direct children of the target have exactly one more path element than the target,
            // which is the test used in the relative branch.
            int targetPathDepth = targetPath.size();
            while((input = in.readLine()) != null) {
                if(TaskThread.isCurrentCancelled()) {
                    throw new CancelException();
                }

                Matcher dum = DU_LINE_PATTERN.matcher(input);
                if(dum.find()) {
                    try {
                        String dir = dum.group(2);
                        if(dir == null) {
                            Log.e(IdGenerator.logTag, "Internal parse error: " + input);
                            continue;
                        }
                        dir = PathUtils.normalizeTrailingSlash(dir, false);

						if(relative) {
							// The only true directory
							if(targetDir.equals(dir)) {
								dir = "/";
							} else {
								FilePath dirPath = new FilePath(dir);

								// If not "top-level" item, don't include
								if(dirPath.size() != targetPathDepth + 1) {
									continue;
								}

								// The key is the child's name, the element one level below the
								// target.
								dir = String.valueOf(dirPath.getElement(targetPathDepth));
							}
						}

                        // Example: the line "48 /data/app" stores 48 * 1024 = 49152 bytes.
                        sizeMap.put(
								dir,
								ObjectUtils.parseLongOrThrow(dum.group(1)) * 1024);
                    } catch(NumberFormatException e) {
                        // Just ignore this line
                    }
                }
            }
        } catch(IOException e) {
            throw toShellException(e);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                    exception = toShellException(e);
                }
            }
        }
        // A close failure is thrown here only when reading succeeded; if the try block already
        // threw, that exception propagates and the close failure is dropped.
        if(exception != null) {
			throw exception;
		}

        return sizeMap;
    }

    /**
     * Lists the direct contents of targetDir. -A omits . and .., -n prints numeric ids, -p appends
     * a slash to directories, --color=never keeps escape codes out of the text and --full-time
     * supplies the date layout DATE_FORMAT reads. Non-matching lines, such as the "total" header,
     * are skipped. parseLsLine builds mount paths as targetDir + name, so targetDir needs a
     * trailing separator for mount points to be found.
     */
    public static FileEntry[] listFiles(InteractiveShell shell, String targetDir) throws ShellException {
        // The returned table is unused here; parseLsLine reads getCachedMounts instead.
        app.device.MountTable.getMounts(shell);
        String prefix = shell.getName();
        BufferedReader in = null;
        ShellException exception = null;
        String argDir = ShellUtils.quote(targetDir);

        List<FileEntry> files = new ArrayList<>();

        StderrListener listener = (stderr) -> Log.w(IdGenerator.logTag, stderr);
        try {
            in = shell.execReader(
					prefix + " ls -Alnp --color=never --full-time " + argDir,
					listener);

            String input;
            while((input = in.readLine()) != null) {
                FileEntry entry = parseLsLine(targetDir, input);
                if(entry != null) {
                    files.add(entry);
                }
            }
        } catch(IOException e) {
            throw toShellException(e);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                    exception = toShellException(e);
                }
            }
        }
        if(exception != null) {
			throw exception;
		}

        FileEntry[] fileArray = new FileEntry[files.size()];
        files.toArray(fileArray);
        return fileArray;
    }

    /**
     * -d lists the path itself rather than its contents, and the first parsable line wins. If no
     * line parses, FILE_NOT_FOUND is thrown. With dir passed as null, the name ls prints is used
     * directly as the path for the mount lookup.
     */
    public static FileEntry listFile(InteractiveShell shell, String targetFile) throws ShellException {
        String prefix = shell.getName();
        BufferedReader in = null;
        ShellException exception = null;
        String argFile = ShellUtils.quote(targetFile);
        FileEntry entry = null;
        try {
            app.device.MountTable.getMounts(shell);
            in = shell.execReader(prefix + " ls -dAlnp --color=never --full-time " + argFile);

            String input;
            while((input = in.readLine()) != null) {
                entry = parseLsLine(null, input);
                if(entry != null) {
					break;
				}
            }
        } catch(IOException e) {
            throw toShellException(e);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                    exception = toShellException(e);
                }
            }
        }
        if(exception != null) {
			throw exception;
		}

        if(entry == null) {
            throw new ShellException(ShellException.ErrorReason.FILE_NOT_FOUND, null);
        }
        return entry;
    }

    public static String readLink(InteractiveShell shell, String targetPath) throws ShellException {
        String prefix = shell.getName();
        try {
            // -f canonicalizes the path, resolving every symlink along it; the output is returned
            // as execToString gives it.
            return shell.execToString(prefix + " readlink -f " + ShellUtils.quote(targetPath));
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    /**
     * -R descends into subdirectories and -f suppresses prompts and errors for missing paths.
     */
    public static void removeRecursive(InteractiveShell shell, String targetDir) throws ShellException {
        String prefix = shell.getName();
        try {
            shell.execToString(prefix + " rm -Rf " + ShellUtils.quote(targetDir));
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    public static boolean exists(InteractiveShell shell, String targetPath) throws ShellException {
        String prefix = shell.getName();
        try {
            // echo $? prints the exit status of test, so existence is read from the output: "0" is
            // true and any other text, such as "1" for a missing path, is false.
            String result = shell.execToString(prefix + " test -e " + ShellUtils.quote(targetPath) + "; echo $?");
            result = result.trim();

            return(String.valueOf(0).equals(result));
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    /**
     * Parses one ls -l line into a FileEntry, or returns null when the line does not match,
     * logging at debug level unless the line starts with "total ". An unparsable size becomes -1
     * and an unparsable date becomes Long.MIN_VALUE; a missing name, type or date group returns
     * null.
     */
    private static FileEntry parseLsLine(String dir, String input) {
        Matcher lsm = LS_LINE_PATTERN.matcher(input);
        FileEntry entry;
        if(lsm.find()) {
            boolean isDir = false;
            String name = lsm.group(8);
            if(name == null) {
                Log.e(IdGenerator.logTag, "Internal parse error: " + input);
                return null;
            }

            // The slash added by -p marks a directory and is removed from the name.
            if(name.endsWith("/")) {
                isDir = true;
                name = name.substring(0, name.length() - 1);
            }

            String typeChar = lsm.group(1);
            if(typeChar == null) {
                Log.e(IdGenerator.logTag, "Internal parse error: " + input);
                return null;
            }

            // Directories are looked up in the cached mount table by full path; a hit attaches a
            // ResolvedFile with the mount's type and read-only flag.
            FileType type = FileType.fromChar(typeChar.charAt(0));
            ResolvedFile resolvedFile = null;
            if(type == FileType.DIRECTORY) {
                isDir = true;

                String dirName = name;
                if(name.endsWith("/")) {
					dirName = name.substring(0, name.length() - 1);
				}

                // With dir null, as from listFile, the name is the whole path; otherwise dir is
                // concatenated directly with the name, so dir must end with a separator.
                String fullPath = dir == null ? dirName : dir + dirName;
                MountTable.MountEntry mountFile =
                        app.device.MountTable.getCachedMounts().getMountByPoint(fullPath);
                if(mountFile != null) {
					resolvedFile = new ResolvedFile(mountFile.type, mountFile.isReadOnly());
				}
            }

            String symlinkTarget = null;
            if(type == FileType.SYMBOLIC_LINK) {
                Matcher m = SYMLINK_PATTERN.matcher(name);
                if(m.find()) {
                    name = m.group(1);
                    if(name == null) {
                        Log.e(IdGenerator.logTag, "Internal parse error: " + input);
                        return null;
                    }
                    symlinkTarget = m.group(2);
                    if(symlinkTarget == null) {
                        Log.e(IdGenerator.logTag, "Internal parse error: " + input);
                        return null;
                    }
                    // The trailing slash is dropped unless the target is just "/", which stays
                    // intact.
                    if(symlinkTarget.length() > 1 && symlinkTarget.charAt(symlinkTarget.length() - 1) == '/') {
                        symlinkTarget = symlinkTarget.substring(0, symlinkTarget.length() - 1);
                    }
                }
            }

            // With ls -n these fields are numeric ids; UserIds.fromName turns each into an
            // ArchiveEntryName.
            ArchiveEntryName user = UserIds.fromName(lsm.group(4));
            ArchiveEntryName group = UserIds.fromName(lsm.group(5));

            int mode = parseMode(lsm.group(2));

            // For a device node this group holds "major, minor", for example "8, 0"; if it fails
            // to parse, size stays -1.
            String sizeText = lsm.group(6);
            long size = -1;
            try {
                size = ObjectUtils.parseLongOrThrow(sizeText);
            } catch(NumberFormatException e) {
                // Just ignore invalid size.
            }

            // Long.MIN_VALUE marks an unknown time; it remains when parse throws a ParseException
            // or a RuntimeException, or returns null.
            long lastModified = Long.MIN_VALUE;
            try {
                String dateString = lsm.group(7);
                if(dateString == null) {
                    Log.e(IdGenerator.logTag, "Internal parse error: " + input);
                    return null;
                }
                Date date;
                // Every use of the shared DATE_FORMAT must hold this lock.
                synchronized(DATE_FORMAT) {
                    date = DATE_FORMAT.parse(dateString);
                }
                if(date == null) {
                    Log.w(IdGenerator.logTag, "Cannot parse date: " + input);
                } else {
                    lastModified = date.getTime();
                }
            } catch(ParseException e) {
                Log.w(IdGenerator.logTag, "Cannot parse date: " + input);
                // Just ignore invalid date.
            } catch(RuntimeException e) {
                // Just ignore invalid date.
                Log.w(IdGenerator.logTag, "Error parsing date: " + input, e);
            }

            FileEntry2 attrs = new FileEntry2(user, group, mode);
            entry = new FileEntry(name, symlinkTarget, type, isDir, attrs, size, lastModified);
            entry.setResolvedFile(resolvedFile);
        } else {
            String trimInput = input.trim();
            if(!trimInput.startsWith("total ")) {
                Log.d(IdGenerator.logTag, "Failed to parse line: " + input);
            }
            return null;
        }

        return entry;
    }

    /**
     * Keeps e as the cause. InteractiveShellException maps to INTERACTIVE_SHELL_ERROR and a null
     * message to UNKNOWN. Otherwise the first matching lower-case substring, in the order below,
     * picks the reason. For example, "Read-only file system" gives READ_ONLY and "Operation not
     * permitted" gives NOT_PERMITTED, which chgrp, chmod and chown turn into false.
     */
    private static ShellException toShellException(IOException e) {
        if(e instanceof InteractiveShell.InteractiveShellException) {
            return new ShellException(ShellException.ErrorReason.INTERACTIVE_SHELL_ERROR, e);
        }

        String message = e.getMessage();

        if(message == null) {
            return new ShellException(ShellException.ErrorReason.UNKNOWN, e);
        }

        String msgLowercase = message.toLowerCase();

        ShellException.ErrorReason reason = ShellException.ErrorReason.UNKNOWN;

        if(msgLowercase.contains("file exists")) {
            reason = ShellException.ErrorReason.FILE_EXISTS;
        } else if(msgLowercase.contains("read-only")) {
            reason = ShellException.ErrorReason.READ_ONLY;
        } else if(msgLowercase.contains("not permitted")) {
            reason = ShellException.ErrorReason.NOT_PERMITTED;
        } else if(msgLowercase.contains("unrecognized option") && msgLowercase.contains("full-time")) {
            reason = ShellException.ErrorReason.INCOMPATIBLE_BUSYBOX;
        }

        ShellException shellException = new ShellException(reason, e);
        if(DebugFlags.DEBUG) {
			Log.d(IdGenerator.logTag, "ShellException", e);
		}
        return shellException;
    }

    /**
     * This command and the ones below run without the shell-name prefix used by the methods above.
     */
    public static void createSymlink(InteractiveShell shell, String existingFile, String linkFile) throws ShellException {
        try {
            shell.execToString("ln -s " + ShellUtils.quote(existingFile) + " " + ShellUtils.quote(linkFile));
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    public static String getSecurityContext(InteractiveShell shell, String path) throws ShellException {
        try {
            String securityContext = shell.execToString("ls -dZ " + ShellUtils.quote(path));
            int pos = securityContext.indexOf(path);
            // ls -Z prints the context before the path, so the text before the first occurrence of
            // path is returned: "u:object_r:system_file:s0 /system" gives
            // "u:object_r:system_file:s0". If path does not appear in the output, null is
            // returned.
            return pos == -1 ? null : securityContext.substring(0, pos).trim();
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    public static void mkdir(InteractiveShell shell, String path) throws ShellException {
        try {
            shell.execToString("mkdir " + ShellUtils.quote(path));
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    public static void move(InteractiveShell shell, String source, String dest) throws ShellException {
        try {
            shell.execToString("mv " + ShellUtils.quote(source) + " " + ShellUtils.quote(dest));
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    /**
     * Runs pm install through su with -r (replace an installed app), -d (allow a version
     * downgrade) and -t (allow test packages). Standard output is gathered through the callback
     * because the string execToString returns is not used. A "can't open file" report throws
     * NOT_PERMITTED with that output attached.
     */
    public static void installPackage(InteractiveShell shell, String filePath) throws ShellException {
        try {
            String quotedFilePath = ShellUtils.quote(filePath);
            StringBuffer stdout = new StringBuffer();
            shell.execToString(
					"su -c pm install -r -d -t " + quotedFilePath,
					stdout::append);
            String output = stdout.toString().trim();
            // An unreadable file is reported in pm's output
            if(output.toLowerCase().contains("can't open file")) {
                throw new ShellException(ShellException.ErrorReason.NOT_PERMITTED, null, output);
            }
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    public static void setPackageEnabled(InteractiveShell shell,
										 String packageName,
										 boolean enabled) throws ShellException {
        try {
            String output = shell.execToString(
					"su -c pm " + (enabled ? "enable" : "disable") + " " + ShellUtils.quote(packageName),
					(stdout) -> Log.d(IdGenerator.logTag, "PackageManager: " + stdout));
            // pm reports this failure in its text output, so the returned string is checked for
            // it; a match throws NOT_PERMITTED.
            if(output.toLowerCase().contains("failed transaction")) {
                Log.d(IdGenerator.logTag, "Set package enabled state failure: " + output);
                throw new ShellException(ShellException.ErrorReason.NOT_PERMITTED, null);
            }
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    /**
     * Finds the mount that contains path and throws NO_SUCH_DEVICE if there is none. It remounts
     * using that mount's type and device; for example, readOnly false on an ext4 mount gives
     * "mount -o rw,remount -t ext4 <device> <quoted path>". The mount table is reloaded only after
     * a successful mount command, so later lookups see the new read-only state.
     */
    public static void remount(InteractiveShell shell, String path, boolean readOnly) throws ShellException {
        MountTable table = app.device.MountTable.getMounts(shell);

        MountTable.MountEntry fileInfo = table.getMountAt(path, false);
        if(fileInfo == null) {
			throw new ShellException(ShellException.ErrorReason.NO_SUCH_DEVICE, null);
		}

        String cmd = "mount -o " + (readOnly ? "ro" : "rw") + ",remount -t " + fileInfo.type +
					" " + fileInfo.device + " " + ShellUtils.quote(path);
        Log.i(IdGenerator.logTag, "Remounting Filesystem: " + cmd);
        try {
            shell.execToString(cmd);
        } catch(IOException e) {
            throw toShellException(e);
        }

        app.device.MountTable.loadMounts(shell);
    }

    public static void remove(InteractiveShell shell, String path) throws ShellException {
        try {
            shell.execToString("rm " + ShellUtils.quote(path));
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    public static void rmdir(InteractiveShell shell, String path) throws ShellException {
        try {
            shell.execToString("rmdir " + ShellUtils.quote(path));
        } catch(IOException e) {
            throw toShellException(e);
        }
    }

    /**
     * Outcomes of testShellAccess, which returns only OK, FAIL_CANNOT_EXEC_USER or
     * FAIL_CANNOT_EXEC_ROOT.
     */
    public static enum TestResult {
        NOT_TESTED,
        OK,
        FAIL_START,
        FAIL_CANNOT_EXEC_USER,
        FAIL_CANNOT_EXEC_ROOT,
        FAIL_CANNOT_EXEC_BUSYBOX,
    }
}
