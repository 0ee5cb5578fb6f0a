/*
 * Lets a caller queue a node onto an operation summary.
 */
package app.transfer;

import app.operation.OperationSummary;
import node.BaseNode;

public interface TransferCallback {
    void queueFile(OperationSummary summary, BaseNode file);
}
