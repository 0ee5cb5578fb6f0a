/*
 * Loaders do the slow work in load() and deliver the result in apply().
 */
package app.preview;

public interface PreviewLoader {
	void load();
	void apply(PreviewTarget target);
}
