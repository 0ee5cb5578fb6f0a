/*
 * Declares an abstract OutputStream subclass that adds no members of its own.
 */
package stream;

import java.io.OutputStream;

public abstract class CountingOutputStream extends OutputStream {

}
