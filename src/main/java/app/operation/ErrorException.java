/*
 * Checked exception for operation failures that can turn itself into a user-facing message for a
 * Context. describe prefers a text derived from the cause. Memory exhaustion gets a fixed label
 * plus any detail message. A cause that is itself a ContextualMessage is asked to describe itself.
 * Otherwise the exception's own message is returned.
 */
package app.operation;

import android.content.Context;

import app.error.ContextualMessage;

public class ErrorException extends Exception implements ContextualMessage {
  public ErrorException(Throwable throwable) {
    super(throwable);
  }

  public ErrorException(String message) {
    super(message);
  }

  @Override
  public String describe(Context context) {
    Throwable throwable = getCause();
    if (throwable != null) {
      if (throwable instanceof OutOfMemoryError) {
        String message = throwable.getMessage();
        if (message == null) {
          return "Out-of-Memory";
        }
        return "Out-of-Memory: " + message;
      }
      if (throwable instanceof ContextualMessage) {
        return ((ContextualMessage) throwable).describe(context);
      }
    }
    String message = getMessage();
    if (message == null) {
      return "Out-of-memory";
    }
    return message;
  }
}
