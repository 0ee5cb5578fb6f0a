/*
 * Declares an empty public class with no members or behavior.
 */
package nextapp.fx.res;

public class ResourceIndex {
}
