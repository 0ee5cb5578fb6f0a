/*
 * Mirrors the viewer's image on a secondary display through a Presentation window chosen by
 * MediaRouter. start registers a route callback and syncs with the current live-video route, stop
 * removes the callback and closes the window, and every route change runs through onRouteChanged.
 * The enabled flag comes from Preferences and is written back by setPresentationEnabled.
 * targetProvider hands the window's TouchImageDisplay to whoever mirrors the image, or null when
 * no window is open.
 */
package nextapp.fx.ui.viewer.image;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.media.MediaRouter;
import android.os.Bundle;
import android.view.Display;
import android.widget.FrameLayout;

import app.core2.Preferences;

import nextapp.maui.ui.imageview.TouchImageDisplay;

@TargetApi(17)
class PresentationController {
    /**
     * Method reference, so each call reads the current window; it yields null whenever there is no
     * presentation.
     */
    final TouchImageDisplay.RemoteMirrorProvider targetProvider = this::getPresentationImage;

    private final Context context;

    private PresentationWindow presentation;
    private boolean enabled;
    private MediaRouter.SimpleCallback routeCallback;
    /**
     * Reports whether the route has a presentation display at all, even when casting is disabled
     * and no window is open.
     */
    private boolean presentationActive;
    private MediaRouter router;

    PresentationController(Context context) {
        this.context = context;
        Preferences pr = Preferences.getInstance(context);
        this.enabled = pr.isImageCastEnabled();
    }

    private class PresentationWindow extends Presentation {
        private TouchImageDisplay imageView;

        private PresentationWindow(Display d) {
            super(PresentationController.this.context, d);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The black frame holds the mirror view; imageView is assigned here, so it stays null
            // until the dialog is created.
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setBackgroundColor(0xff000000);
            imageView = new TouchImageDisplay(context);
            frameLayout.addView(imageView);
            setContentView(frameLayout);
        }
    }

    private TouchImageDisplay getPresentationImage() {
        return presentation == null ? null : presentation.imageView;
    }

    private void showPresentation(MediaRouter.RouteInfo routeInfo) {
        presentation = new PresentationWindow(routeInfo.getPresentationDisplay());
        presentation.show();
    }

    private void dismissPresentation() {
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
    }

    private void onRouteChanged(MediaRouter.RouteInfo routeInfo) {
        // Computed before the enabled check, so isPresentationActive can be true while casting is
        // turned off.
        presentationActive = routeInfo != null && routeInfo.getPresentationDisplay() != null;
        // Disabled casting or no route closes any window and clears user routes.
        if (!enabled || routeInfo == null) {
            dismissPresentation();
            router.clearUserRoutes();
            return;
        }
        Display presentationDisplay = routeInfo.getPresentationDisplay();
        // A route that is disabled or has lost its display is handled the same way as no route.
        if (!routeInfo.isEnabled() || presentationDisplay == null) {
            dismissPresentation();
            router.clearUserRoutes();
            return;
        }
        if (presentation != null) {
            Display currentDisplay = presentation.getDisplay();
            // Same display as the open window: it is kept as is. A different display closes it and
            // opens a new one.
            if (currentDisplay.getDisplayId() == presentationDisplay.getDisplayId()) return;
            dismissPresentation();
        }
        showPresentation(routeInfo);
    }

    boolean isPresentationActive() {
        return presentationActive;
    }

    void start() {
        // The router and callback are made once and reused on later starts; if the system has no
        // MediaRouter, nothing is registered.
        if (routeCallback == null) {
            router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
            if (router == null) return;
            routeCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    PresentationController.this.onRouteChanged(info);
                }
            };
        }
        // Syncs with the route already selected before listening for changes.
        onRouteChanged(router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO));
        router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
    }

    void stop() {
        if (router != null && routeCallback != null) router.removeCallback(routeCallback);
        dismissPresentation();
    }

    void setPresentationEnabled(boolean enabled) {
        this.enabled = enabled;
        Preferences pr = Preferences.getInstance(context);
        pr.setImageCastEnabled(enabled);
        // Before start the router is null, so the value is only stored and persisted.
        if (router != null) onRouteChanged(router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO));
    }
}
