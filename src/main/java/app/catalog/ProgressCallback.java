/*
 * Receives progress as text and status strings plus a count out of a total.
 */
package app.catalog;

public interface ProgressCallback {
    void onProgress(String text, String status, int count, int total);
}
