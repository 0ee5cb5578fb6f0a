/*
 * Holds a single view identifier as a fixed integer constant.
 */
package app.resources;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public final class IdResources {
    public static final int viewId = 2131361792;
}
