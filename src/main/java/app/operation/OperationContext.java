/*
 * Gives a running Task its Android context, its OperationSummary, a progress callback and a store
 * of values kept by name.
 */
package app.operation;

import android.content.Context;

/**
 * Interface for providing services to running operations.
 */
public interface OperationContext {

  Context getContext();
    Object getValue(String name);
  OperationSummary getSummary();

  void onProgress(Task task, long itemsRead, long itemLength, long progress, CharSequence message);

    void putValue(String name, Object value);
}
