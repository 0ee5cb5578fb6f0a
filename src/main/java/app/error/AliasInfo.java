/*
 * Exposes two informational strings and a virtual flag for an alias path element.
 */
package app.error;

public interface AliasInfo {
    String getFirstInfo();

    String getSecondInfo();

    boolean isVirtual();
}
