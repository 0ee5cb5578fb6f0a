/*
 * Fixes the release channel as a constant; the enum has only UNKNOWN.
 */
package release;

/**
 * The distribution channel this build was released through; a build made from source belongs to
 * no channel.
 */
public class ReleaseInfo {

    public enum Channel {
        UNKNOWN
    }

    public static final Channel CHANNEL = Channel.UNKNOWN;
}
