/*
 * Holds the four fields exactly as they were read, with no check of the type or the data.
 */
package app.meltetec;

/**
 * A typed value (Res_value) of a binary XML attribute or text node: its size, a reserved byte, the
 * data type and the data word.
 */
class ResourceValue {
    final int size;
    final int res0;
    /**
     * Selects how data is to be read.
     */
    final int dataType;
    final int data;

    ResourceValue(int size, int res0, int dataType, int data) {
        this.size = size;
        this.res0 = res0;
        this.dataType = dataType;
        this.data = data;
    }
}
