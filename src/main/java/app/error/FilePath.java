/*
 * Represents a path as an array of arbitrary element objects, built by splitting slash-separated
 * strings or by joining existing paths and extra elements. Every constructor ends in the array
 * constructor, and each derived path (parent, range, subpath, append, concatenation) is a new
 * instance holding a new array. Equality and positional searches compare elements with equals in
 * order, while type searches scan from the end. A path can be written to and read from a Parcel,
 * and rendered either as a raw slash-joined string or as a display label.
 */
package app.error;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.core3.ObjectUtils;
import nextapp.xf.IdCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FilePath implements Labeled, Parcelable {
    /**
     * Returned by first and last for an empty path instead of null; it is equal only to itself and
     * prints as "{}".
     */
    private static final Object emptyMarker = new Object() {
        @Override
        public String toString() {
            return "{}";
        }
    };

    /**
     * Parcelable factory used by Android; createFromParcel reads back the array that writeToParcel
     * wrote.
     */
    public static final Creator<FilePath> CREATOR = new Creator<FilePath>() {
        @Override
		public FilePath createFromParcel(Parcel source) {
            return new FilePath(source);
        }

        @Override
		public FilePath[] newArray(int size) {
            return new FilePath[size];
        }
    };

    /**
     * Builds a new path one element longer, with the label as a single last element; unlike the
     * String constructor it does not split on slashes, so appending "b/c" to [a] gives two
     * elements, a and "b/c".
     */
    public static FilePath append(FilePath filePath, String label) {
        Object[] newElements = new Object[filePath.elements.length + 1];
        System.arraycopy(filePath.elements, 0, newElements, 0, filePath.elements.length);
        newElements[newElements.length - 1] = label;
        return new FilePath(newElements);
    }

    /**
     * Copies base's elements and then the additional ones into one new array; neither input array
     * is changed.
     */
    private static Object[] concat(FilePath base, Object[] additional) {
        Object[] sum = new Object[base.elements.length + additional.length];
        if(base.elements.length > 0) {
            System.arraycopy(base.elements, 0, sum, 0, base.elements.length);
        }
        System.arraycopy(additional, 0, sum, base.elements.length, additional.length);
        return sum;
    }

    /**
     * A string with no slash becomes one element as is. Otherwise it is cut at each slash and
     * empty pieces are dropped, so "/a//b/" gives [a, b] and "/" alone gives an empty path.
     */
    private static Object[] splitToElements(String path) {
        if(path.indexOf('/') == -1) {
            return new Object[] { path };
        }
        StringTokenizer st = new StringTokenizer(path, "/");
        List<String> pathBuilder = new ArrayList<>();
        while(st.hasMoreTokens()) {
            String item = st.nextToken();
            if(item.length() > 0) {
                pathBuilder.add(item);
            }
        }
        Object[] elements = new Object[pathBuilder.size()];
        pathBuilder.toArray(elements);
        return elements;
    }

    /**
     * Kept exactly as passed to the Object[] constructor and returned as is by getElements, so
     * that caller and this path share one array. Elements are expected to be non-null, because
     * equals, hashCode and the searches call methods on each of them.
     */
    private final Object[] elements;

    /**
     * Reads back the array written by writeToParcel, loading element classes with this class's
     * loader.
     */
    private FilePath(Parcel source) {
        this.elements = ObjectUtils.requireNonNullValue(source.readArray(FilePath.class.getClassLoader()));
    }

    public FilePath(FilePath base, FilePath additional) {
        this(concat(base, additional.elements));
    }

    /**
     * The string is split on slashes first, so base [x] plus "a/b" gives [x, a, b].
     */
    public FilePath(FilePath base, String additional) {
        this(concat(base, splitToElements(additional)));
    }

    public FilePath(FilePath base, Object[] additional) {
        this(concat(base, additional));
    }

    /**
     * Adds the object as one element; a String argument with static type String selects the
     * splitting constructor instead, because Java picks the most specific overload.
     */
    public FilePath(FilePath base, Object additional) {
        this(concat(base, new Object[] { additional }));
    }

    /**
     * A path of the one element.
     */
    public FilePath(Object element) {
        this(new Object[] { element });
    }

    public FilePath(String path) {
        this(splitToElements(path));
    }

    public FilePath(Object[] elements) {
        this.elements = elements;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
	public boolean equals(Object obj) {
        if(this == obj) return true;
        if(!(obj instanceof FilePath)) return false;
        FilePath other = (FilePath) obj;

        // Paths are equal only when they have the same length and the elements at each index are
        // equal, so order matters.
        if(elements.length != other.elements.length) return false;
        for(int i = 0; i < elements.length; i++) {
            //noinspection SimplifiableIfStatement
            if(!elements[i].equals(other.elements[i])) return false;
        }
        return true;
    }

    public Object getElement(int index) {
        return elements[index];
    }

    /**
     * Scans backwards and returns the first element assignable to the type, cast to it, or null;
     * for [a, L1, b, L2] where L1 and L2 are Labeled, asking for Labeled returns L2.
     */
    public <T> T findLastOfType(Class<T> type) {
        for(int i = elements.length - 1; i >= 0; i--) {
            if(type.isAssignableFrom(elements[i].getClass())) {
                return type.cast(elements[i]);
            }
        }
        return null;
    }

    public Object[] getElements() {
        return elements;
    }

    @Override
    public int hashCode() {
        // Combines element hashes with XOR, so paths that are equal by equals share a hash code;
        // an empty path hashes to 0.
        int hashCode = 0;
        for(Object o : elements) {
            hashCode ^= o.hashCode();
        }
        return hashCode;
    }

    /**
     * A type search: the index of the last element that is an instance of the type, or -1. This
     * overload keeps a class literal from being compared as an element by indexOf(Object).
     */
    public int indexOf(Class<?> type) {
        return lastIndexOfType(type);
    }

    /**
     * Finds the first element equal to o searching from the start, unlike the Class overload,
     * which searches from the end by type.
     */
    public int indexOf(Object o) {
        for(int i = 0; i < elements.length; i++) {
            if(elements[i].equals(o)) return i;
        }
        return -1;
    }

    /**
     * Returns the start index of the first run of consecutive elements equal to matchPath, or -1;
     * an empty matchPath never matches.
     */
    public int indexOfPath(FilePath matchPath) {
        if(matchPath.elements.length == 0) {
            return -1;
        }

        // On a mismatch i is moved back by the progress so the next attempt begins one past the
        // previous start: for [a, a, b] and [a, b], the attempt at 0 fails at index 1, scanning
        // resumes at 1, and 1 is returned.
        int matchProgress = 0;
        for(int i = 0; i < elements.length; i++) {
            if(elements[i].equals(matchPath.elements[matchProgress])) {
                matchProgress++;

                if(matchProgress == matchPath.elements.length) {
                    return i + 1 - matchProgress;
                }
            } else {
                // Restart match process at the element after the last attempted start.
                i -= matchProgress;
                matchProgress = 0;
            }
        }

        return -1;
    }

    /**
     * Never returns null; an empty path yields the marker, and last behaves the same way.
     */
    public Object first() {
        return elements.length == 0 ? emptyMarker : elements[0];
    }

    /**
     * Returns the index of the last element whose class is the given type or a subtype of it, or
     * -1.
     */
    public int lastIndexOfType(Class<?> type) {
        for(int i = elements.length - 1; i >= 0; i--) {
            if(type.isAssignableFrom(elements[i].getClass())) {
                return i;
            }
        }
        return -1;
    }

    public Object last() {
        return elements.length == 0 ? emptyMarker : elements[elements.length - 1];
    }

    /**
     * Returns null for an empty path, an empty path for a one-element path, and otherwise a copy
     * without the last element.
     */
    public FilePath getParent() {
        if(elements.length == 0) {
            return null;
        }

        Object[] parentElements = new Object[elements.length - 1];
        if(parentElements.length != 0) {
            System.arraycopy(elements, 0, parentElements, 0, parentElements.length);
        }

        return new FilePath(parentElements);
    }

    /**
     * endIndex is exclusive and clamped to the size while startIndex is not: on [a, b, c],
     * range(1, 10) gives [b, c], and range(2, 1) throws because the length would be negative.
     */
    public FilePath range(int startIndex, int endIndex) {
        if(startIndex < 0) throw new IndexOutOfBoundsException("Invalid start index: " + startIndex);
        if(endIndex > elements.length) endIndex = elements.length;
        int len = endIndex - startIndex;
        if(len < 0) throw new IndexOutOfBoundsException("Start index out of bounds: " + startIndex);
        Object[] dest = new Object[len];
        System.arraycopy(elements, startIndex, dest, 0, len);
        return new FilePath(dest);
    }

    /**
     * True when rootPath's elements equal this path's leading elements in order; an empty rootPath
     * matches any path.
     */
    public boolean startsWith(FilePath rootPath) {
        if(rootPath.elements.length > elements.length) {
            return false;
        }

        for(int i = 0; i < rootPath.elements.length; i++) {
            if(!elements[i].equals(rootPath.elements[i])) {
                return false;
            }
        }

        return true;
    }

    public int size() {
        return elements.length;
    }

    /**
     * Drops the first startIndex elements; startIndex equal to the size gives an empty path, and a
     * negative or larger value throws.
     */
    public FilePath subpath(int startIndex) {
        if(startIndex < 0) throw new IndexOutOfBoundsException("Invalid start index: " + startIndex);
        int len = elements.length - startIndex;
        if(len < 0) throw new IndexOutOfBoundsException("Start index out of bounds: " + startIndex);
        Object[] dest = new Object[len];
        if(len > 0) {
            System.arraycopy(elements, startIndex, dest, 0, len);
        }
        return new FilePath(dest);
    }

    @Override
    public String toString() {
        // Joins element toString values with single slashes and no leading slash; for elements
        // that are non-empty strings without slashes, the String constructor rebuilds the same
        // elements from the result.
        StringBuilder sb = new StringBuilder();
        for(Object o : elements) {
            if(sb.length() > 0) {
                sb.append('/');
            }
            sb.append(o);
        }
        return sb.toString();
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
        // Each element must be a value Parcel.writeArray can write, such as a String or a
        // Parcelable, or writing fails.
        dest.writeArray(elements);
    }

    @Override
    public String getLabel(Context context) {
        // IdCatalog elements are left out, Labeled elements show their label for the context, and
        // others show toString. A slash goes in only once text exists, so ["root", node labeled
        // "Docs", "x"] gives "Docs/x".
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < elements.length; i++) {
            Object element = elements[i];
            if(element instanceof IdCatalog) {
                continue;
            }

            if(sb.length() > 0) {
                sb.append('/');
            }
            if(element instanceof Labeled) {
                sb.append(((Labeled)element).getLabel(context));
            } else if(element instanceof String && i == 0) {
                // A leading plain string element is not shown.
            } else {
                sb.append(element);
            }
       }
       return sb.toString();
    }
}
