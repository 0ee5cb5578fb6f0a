/*
 * Abstract input stream that keeps a running byte total fed through onRead or addCount.
 */
package stream;

import java.io.InputStream;

public abstract class CountingInputStream extends InputStream {
    private long byteCount = 0;

    protected void onRead(int count) {
        addCount(count);
    }

    protected void addCount(long count) {
        // A count of -1, the end-of-stream read result, adds nothing to the total.
        if (count != -1) this.byteCount += count;
    }
}
