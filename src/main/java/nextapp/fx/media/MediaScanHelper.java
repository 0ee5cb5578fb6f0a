/*
 * Builds OperationSummary work for media scanning. createScanTask queues one ScanTarget for a
 * catalog's file with the flag false and tracks the catalog path. mediaScanListener, used as a
 * TransferCallback, adds a ScanTarget with the flag true to the operation for each node it is
 * given.
 */
package nextapp.fx.media;

import android.content.Context;

import node.BaseNode;
import app.operation.OperationSummary;
import app.transfer.TransferCallback;

import nextapp.fx.dirimpl.file.AbstractFileEntry;
import nextapp.fx.dirimpl.file.FileDirectoryCatalog;

import app.res.Strings;

public class MediaScanHelper {

	private static void scanIfFileSource(OperationSummary operation, BaseNode node) {
		// Nodes that are not AbstractFileEntry have no local file, so nothing is queued for them.
		if (!(node instanceof AbstractFileEntry)) {
			return;
		}
		AbstractFileEntry fsNode = (AbstractFileEntry) node;
		ScanTarget target = new ScanTarget(fsNode.getFile(), true);
		operation.addTask(target);
	}
	
	public static OperationSummary createScanTask(Context context, FileDirectoryCatalog catalog) {
		OperationSummary operation = new OperationSummary(
				context.getString(Strings.OPERATION_TITLE),
				context.getString(Strings.OPERATION_DESCRIPTION),
				"media_scan", true);
		operation.setTracker(catalog.getPath());
		ScanTarget target = new ScanTarget(catalog.getFile(), false);
		operation.addTask(target);
		return operation;
	}
	
	public static final TransferCallback mediaScanListener = (OperationSummary operation, BaseNode node) -> MediaScanHelper.scanIfFileSource(operation, node);
}
