/*
 * Builds the OperationSummary for copying or moving sources into a target. createTransfer refuses
 * flag 4 on a copy, puts one .nomedia source first, and titles the summary. It then adds one
 * SingleFileTransferTask per source when canBatch allows; otherwise it adds a single TransferTask
 * and, for copies, one MediaRefreshTask per source. When flags contain 8, the target is also
 * passed to the callback.
 */
package app.transfer;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;
import app.operation.OperationSummary;
import app.res.Strings;
import app.scan.FilePathUtil;
import node.BaseNode;
import node.ContainerNode;
import node.NodeFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransferTaskFactory {

    /**
     * Batching needs flags 0 for a copy, or 0 or 1 for a move, and every source must accept the
     * target: as a NodeFilter for a move, through canCopyTo for a copy. E.g. a move with flags 1
     * can batch, but a copy with flags 1 cannot.
     */
    private static boolean canBatch(Context context, Collection<BaseNode> sources, ContainerNode target, int flags, boolean move) {
        if (move) {
            if ((flags != 0) && (flags != 1)) {
                return false;
            }
        } else if (flags != 0) {
            return false;
        }

        FilePath targetDir = target.getPath();

        for (BaseNode source : sources) {
            if (move) {
                if (!(source instanceof NodeFilter)) {
                    return false;
                }

                if (!((NodeFilter) source).accept(context, targetDir)) {
                    return false;
                }
            } else if (!source.canCopyTo(context, targetDir)) {
                return false;
            }
        }

        return true;
    }

    private static String buildTitle(Context context, Collection<BaseNode> sources, ContainerNode target, boolean move) {
        // No sources gives a null title.
        if (sources.size() == 0) {
            return null;
        }
        Resources res = context.getResources();

        BaseNode firstSource = sources.iterator().next();
        // Only the first source's parent name is used, even when there are several sources.
        String parentName = FilePathUtil.getParentName(context, firstSource);
        if (sources.size() == 1) {
            return res.getString(
                    move ? Strings.move_description_single : Strings.copy_description_single,
                    firstSource.getName(),
                    parentName,
                    target.getName());
        }
        return res.getString(
                move ? Strings.move_description_multiple : Strings.copy_description_multiple,
                sources.size(),
                parentName,
                target.getName());
    }

    /**
     * Create a summary for a transfer operation of a collection of files and directories into
     * the target.
     *
     * @throws ArchiveException if the flags are not allowed, or a synchronous media scan is
     *                          requested without a callback
     */
    public static OperationSummary createTransfer(Context context, Collection<BaseNode> sources, ContainerNode target, TransferCallback callback, boolean move, int flags) throws ArchiveException {
        // Only copies are refused with flag 4; moves may carry it.
        if (((flags & 4) != 0) && (!move)) {
            Log.e("demo.filer", "Attempt to move files and skip conflicts: not allowed.");
            throw ArchiveException.failGeneric(null);
        }

        // Ensure that the ".nomedia" file (if present) will be
        // transferred first.
        sources = moveNoMediaFirst(sources);

        // Build the opsum.
        OperationSummary opsum = new OperationSummary(
                context.getString(move ? Strings.move_title : Strings.copy_title),
                buildTitle(context, sources, target, move),
                "transfer",
                true);
        opsum.setTracker(target.getPath());

        if (canBatch(context, sources, target, flags, move)) {
            // Build sub-operations, one per source.
            for (BaseNode source : sources) {
                opsum.addTask(new SingleFileTransferTask(source, target, flags, move));
            }
        } else {
            // skipConflicts is passed as true only for copies.
            opsum.addTask(new TransferTask(sources, target, null, flags, !move));

            if (!move) {
                for (BaseNode source : sources) {
                    // Each copied source gets its own task, queued after the transfer.
                    opsum.addTask(new MediaRefreshTask(source));
                }
            }
        }

        if ((flags & 8) != 0) {
            // A missing callback fails here, after the tasks were added but before the summary is
            // returned.
            if (callback == null) {
                throw ArchiveException.failGeneric(new IllegalArgumentException("No MediaOperationManager provided and synchronous media scan requested."));
            }
            callback.queueFile(opsum, target);
        }
        return opsum;
    }

    /**
     * Returns a new list with the first .nomedia source at the front and the rest in their
     * original order; the second loop drops every other .nomedia, e.g. [a, .nomedia, b] becomes
     * [.nomedia, a, b].
     */
    private static Collection<BaseNode> moveNoMediaFirst(Collection<BaseNode> sources) {
        List<BaseNode> result = new ArrayList<>(sources.size());
        for (BaseNode source : sources) {
            if (".nomedia".equals(source.getName())) {
                result.add(source);
                break;
            }
        }
        for (BaseNode source : sources) {
            if (".nomedia".equals(source.getName())) {
                continue;
            }
            result.add(source);
        }
        return result;
    }

}
