/*
 * Draws data into a target view, or cancels a finished render.
 */
package app.render;

public interface RenderCallback<Data, TargetView> {
    void render(Data data, TargetView targetView);

    void cancelRender(Data data, TargetView targetView);
}
