package app.ui.util;

import java.util.concurrent.atomic.AtomicInteger;

public class IdSequence {
  private static final AtomicInteger sid = new AtomicInteger(1);
  
  /**
   * The retry loop hands out ids from 1 to 0xFFFFFF, then wraps back to 1, so ids stay positive
   * and nonzero. The value returned is the one before the increment.
   */
  public static int nextId() {
    for (;;) {
      int lastId = sid.get();
      int newId = lastId + 1;
      if (newId > 0xFFFFFF) newId = 1;
      if (sid.compareAndSet(lastId, newId)) {
        return lastId;
      }
    }
  }
  
  /**
   * Returns the base id plus the offset taken modulo the given value.
   */
  public static int offsetByModulo(int baseId, int modulo, int offset) {
    // Only the offset is reduced, so baseId 100, modulo 4 and offset 6 give 102; a negative offset
    // gives a result below baseId, and a modulo of 0 throws ArithmeticException.
    return baseId + offset % modulo;
  }

}
