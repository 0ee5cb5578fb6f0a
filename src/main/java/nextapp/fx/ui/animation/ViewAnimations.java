/*
 * Runs view animations that swap one child view for another inside a container, plus simpler
 * fades, scales and color tweens. Each transition method sets the starting state of its views,
 * builds an AnimatorSet, starts it and registers it with an AnimationController, so the next call
 * on the same controller ends it first. In the view-swapping methods, the end listener removes the
 * outgoing view, restores changed properties, clears the controller and notifies a new view that
 * implements AnimationListener. Views implementing TemporaryBackground have it switched on only
 * while some transitions run. The three circular-reveal methods fall back to an immediate swap
 * when CatalogIds.permissionsApi23 is false, and they share a static flag that makes the first
 * reveal wait longer than later ones.
 */
package nextapp.fx.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.card.CircleProgressView;

import slide.AnimationListener;
import slide.Direction;
import slide.SlidePosition;
import slide.SlideStyle;
import slide.TemporaryBackground;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.core.CatalogIds;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.maui.ui.IconView;

import app.core3.IntPair;
import app.ui.util.ViewUtil;

public class ViewAnimations {

    /**
     * Shared by all callers of nextStartDelay. It is false until the first reveal asks for a
     * delay, true afterwards, and never reset.
     */
    private static boolean initialized;

    /**
     * Holds the one AnimatorSet a caller is currently running. Starting another transition on the
     * same controller ends the previous one first, which jumps it to its final values and runs its
     * cleanup listener.
     */
    public static class AnimationController {
        private AnimatorSet current;

        /**
         * Called from the end listeners. It nulls the slot whichever set ended.
         */
        private synchronized void clearCurrent() {
            current = null;
        }

        /**
         * The cancel must come before the assignment. Ending the old set runs its listener, which
         * calls clearCurrent, and if that ran after the assignment it would wipe the new set from
         * the slot.
         */
        private void replaceCurrent(AnimatorSet animator) {
            cancelCurrent();
            current = animator;
        }

        /**
         * The slot is read and nulled under the lock, but end() is called after leaving it, so the
         * old set's end listener and the callbacks it fires run without this monitor held. A null
         * slot makes this a no-op, so it can be called when nothing is running.
         */
        public void cancelCurrent() {
            AnimatorSet oldAnimator;
            synchronized (this) {
                oldAnimator = current;
                if (oldAnimator == null) {
                    return;
                }
                current = null;
            }
            // end() jumps the old set's properties to their final values and dispatches
            // onAnimationEnd. The interrupted transition's cleanup, such as view removal and alpha
            // resets, therefore happens now, before the caller sets up new state.
            oldAnimator.end();
        }
    }

    /**
     * Swaps without animation. newView is first detached from any previous parent, because Android
     * will not add a view that already has one, and is then appended as the last child.
     */
    private static void replaceView(ViewGroup parent, View replaceView, View newView) {
        parent.removeView(replaceView);
        ViewGroup p = (ViewGroup) newView.getParent();
        if (p != null) {
            p.removeView(newView);
        }
        parent.addView(newView);
    }

    /**
     * Tweens an int-valued color property of the view through the given colors in order over
     * duration. colors must hold at least one entry, since colors[0] is applied at once so the
     * view shows the start color before the first frame. property names a setter on the view that
     * takes an int.
     */
    public static void animateBackgroundColor(final long duration, final AnimationController controller,
                                              final View view, String property, int... colors) {
        view.setBackgroundColor(colors[0]);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                controller.clearCurrent();
                if (view instanceof AnimationListener) {
                    ((AnimationListener) view).onAnimationComplete();
                }
            }
        });

        // ofInt with several values spaces them evenly over the duration. For example, three
        // colors over 600 ms pass the middle color at 300 ms.
        ValueAnimator animator = ObjectAnimator.ofInt(view, property, colors);
        animator.setDuration(duration);
        // Interpolating the packed ARGB ints as plain integers would give unrelated in-between
        // colors. ArgbEvaluator blends each channel separately.
        animator.setEvaluator(new ArgbEvaluator());
        animatorSet.play(animator);

        animatorSet.start();
        // This method does not cancel at its start. The previous set is ended by replaceCurrent
        // just after this one has started.
        controller.replaceCurrent(animatorSet);
    }

    /**
     * Fades every view in from to 0 and every view in to up to 1, all together over duration.
     * Afterwards the from views are hidden, INVISIBLE when hideAfter is true and GONE otherwise,
     * with alpha back at 1, so showing them later needs no alpha reset.
     */
    public static void crossFade(final long duration, final AnimationController controller,
                                 final Collection<View> from, final Collection<View> to, final boolean hideAfter) {
        // Ending the previous set first lets its cleanup finish before the alpha and visibility of
        // these views are set below.
        controller.cancelCurrent();

        // Incoming views are made visible at alpha 0 before the start, so they do not flash at
        // full opacity on the first frame.
        for (View view: to) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (View view: from) {
                    view.setVisibility(hideAfter ? View.INVISIBLE : View.GONE);
                    view.setAlpha(1f);
                }

                controller.clearCurrent();

                // Only incoming views are notified. Outgoing views get no completion call.
                for (View view: to) {
                    if (view instanceof AnimationListener) {
                        ((AnimationListener) view).onAnimationComplete();
                    }
                }
            }
        });

        Collection<Animator> animators = new ArrayList<>();

        for (View view: from) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
            animators.add(objectAnimator);
        }
        for (View view: to) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
            animators.add(objectAnimator);
        }

        // setDuration on the set overrides each child's duration, so every fade lasts exactly
        // duration.
        animatorSet.playTogether(animators);
        animatorSet.setDuration(duration);

        animatorSet.start();
        controller.replaceCurrent(animatorSet);
    }

    public static AnimationController createController() {
        return new AnimationController();
    }

    /**
     * Puts newView on top of parent and fades it from transparent to opaque. replaceView stays
     * underneath, unchanged, until the fade ends, and is then removed.
     */
    public static void fadeIn(long duration, AnimationController controller, final ViewGroup parent, final View replaceView, final View newView) {
        controller.cancelCurrent();

        // A view can have only one parent, so newView is detached from its old one before it is
        // added here.
        ViewGroup p = (ViewGroup) newView.getParent();
        if (p != null) {
            p.removeView(newView);
        }

        newView.setAlpha(0);

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(newView, "alpha", 0f, 1f);
        // addView without an index appends, so newView draws above replaceView while it fades in.
        parent.addView(newView);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parent.removeView(replaceView);
                // Restoring alpha lets replaceView be reused later at full opacity after its
                // removal.
                replaceView.setAlpha(1f);
                controller.clearCurrent();
                if (newView instanceof AnimationListener) {
                    ((AnimationListener) newView).onAnimationComplete();
                }
            }
        });
        animatorSet.play(objectAnimator);
        // During the 50 ms delay, newView sits in the parent at alpha 0. The whole transition
        // therefore finishes duration + 50 ms after the call.
        animatorSet.setStartDelay(50);
        animatorSet.setDuration(duration);

        animatorSet.start();
        controller.replaceCurrent(animatorSet);
    }

    /**
     * Fades all non-null views in or out together. With fadeOut true they go from 1 to 0 and end
     * INVISIBLE; with false they go from 0 to 1 and end VISIBLE. Null entries are skipped both
     * when the animators are built and in cleanup. callback may be null; when given, it runs after
     * the views have their final state.
     */
    public static void fadeViews(long duration, AnimationController controller, final Collection<View> views,
              boolean fadeOut, final AnimationCallback callback) {
        controller.cancelCurrent();

        final float startAlpha = fadeOut ? 1 : 0;
        final float endAlpha = fadeOut ? 0 : 1;
        final int finalVisibility = fadeOut ? View.INVISIBLE : View.VISIBLE;

        List<Animator> animators = new ArrayList<>(views.size());
        for (View view : views) {
            if (view == null) {
                continue;
            }
            view.setAlpha(startAlpha);
            // Views are forced VISIBLE even for a fade-out, because an INVISIBLE view would not
            // show the fade.
            view.setVisibility(View.VISIBLE);
            Animator animator = ObjectAnimator.ofFloat(view, "alpha", startAlpha, endAlpha);
            animators.add(animator);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                for (View view : views) {
                    if (view == null) {
                        continue;
                    }
                    view.setVisibility(finalVisibility);
                    // Alpha goes back to 1 in both directions. A faded-out view is hidden by
                    // INVISIBLE rather than by alpha 0, so making it VISIBLE later shows it at
                    // full opacity.
                    view.setAlpha(1);
                }

                controller.clearCurrent();

                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
        animatorSet.playTogether(animators);
        animatorSet.setStartDelay(50);
        animatorSet.setDuration(duration);

        animatorSet.start();
        controller.replaceCurrent(animatorSet);
    }

    /**
     * Swaps replaceView for newView with a two-stage 3D flip. First replaceView turns 90 degrees
     * away while fading out, then newView turns in from the opposite 90 degrees while fading in.
     * SHORT and LONG are resolved against screen orientation, and UP, DOWN, LEFT and RIGHT animate
     * as given.
     */
    public static void flipTransition(long duration, AnimationController controller,
                                      Direction direction, final ViewGroup parent,
                                      final View replaceView, View newView) {
        controller.cancelCurrent();

        ViewGroup p = (ViewGroup) newView.getParent();
        if (p != null) {
            p.removeView(newView);
        }

        // Only landscape counts as horizontal. Every other orientation value, portrait or
        // undefined, takes the other mapping.
        int orientation = parent.getResources().getConfiguration().orientation;
        boolean horizontal = orientation  == Configuration.ORIENTATION_LANDSCAPE;
        Direction absoluteDirection;
        // SHORT becomes DOWN in landscape and RIGHT otherwise. LONG becomes RIGHT in landscape and
        // DOWN otherwise. Other values pass through unchanged.
        switch (direction) {
            case SHORT:
                absoluteDirection = horizontal ? Direction.DOWN : Direction.RIGHT;
                break;
            case LONG:
                absoluteDirection = horizontal ? Direction.RIGHT : Direction.DOWN;
                break;
            default:
                absoluteDirection = direction;
                break;
        }

        String property;
        int stage1Angle;
        switch (absoluteDirection) {
        // A direction with no rotation case below falls back to an immediate swap, after the
        // running animation has already been cancelled.
        default:
            replaceView(parent, replaceView, newView);
            return;
        case UP:
            // newView is pre-rotated to the angle stage 2 starts from. Trace for DOWN: stage1Angle
            // is -90, so replaceView turns from 0 to -90, and newView, set to 90 here, turns from
            // 90 back to 0.
            newView.setRotationX(-90);
            property = "rotationX";
            stage1Angle = 90;
            break;
        case DOWN:
            newView.setRotationX(90);
            property = "rotationX";
            stage1Angle = -90;
            break;
        case LEFT:
            newView.setRotationY(-90);
            property = "rotationY";
            stage1Angle = 90;
            break;
        case RIGHT:
            newView.setRotationY(90);
            property = "rotationY";
            stage1Angle = -90;
            break;
        }

        // newView is added on top at alpha 0. It stays invisible through stage 1, because its fade
        // runs only in stage 2.
        newView.setAlpha(0);
        parent.addView(newView);

        AnimatorSet stage1 = new AnimatorSet();
        // Stage 1 speeds up into the edge-on position and stage 2 slows down out of it, so the
        // turn is fastest at the 90 degree point where the views swap.
        stage1.setInterpolator(new AccelerateInterpolator());
        // Each stage gets half the duration by integer division, so an odd duration loses a
        // millisecond: 301 ms gives two stages of 150 ms.
        stage1.setDuration(duration / 2);
        stage1.playTogether(
                ObjectAnimator.ofFloat(replaceView, property, 0, stage1Angle),
                ObjectAnimator.ofFloat(replaceView, "alpha", 1, 0));

        AnimatorSet stage2 = new AnimatorSet();
        stage2.setInterpolator(new DecelerateInterpolator());
        stage2.setDuration(duration / 2);
        stage2.playTogether(
                ObjectAnimator.ofFloat(newView, property, -stage1Angle, 0),
                ObjectAnimator.ofFloat(newView, "alpha", 0, 1));

        AnimatorSet finalStep = new AnimatorSet();
        finalStep.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parent.removeView(replaceView);
                replaceView.setAlpha(1);

                controller.clearCurrent();

                // Requests a redraw of the whole window hierarchy, not only of parent.
                View newFullView = newView.getRootView();
                if (newFullView != null) {
                    newFullView.invalidate();
                }

                if (newView instanceof AnimationListener) {
                    ((AnimationListener) newView).onAnimationComplete();
                }
            }
        });

        finalStep.setStartDelay(50);
        // playSequentially starts stage 2 only after stage 1 ends. The 50 ms delay applies once,
        // before stage 1.
        finalStep.playSequentially(stage1, stage2);

        finalStep.start();

        controller.replaceCurrent(finalStep);
    }

    /**
     * Swaps views with a horizontal slide plus a slight 2.5 degree Y-axis tilt. Leftward, newView
     * is inserted underneath at index 0 and untilts from 2.5 to 0 around its left edge, while
     * replaceView slides off to the left by the parent's width. Rightward, replaceView tilts to
     * 2.5 around its left edge, while newView slides in over it from the left.
     */
    public static void slideWithRotation(long duration, AnimationController controller, boolean leftward,
                                      final ViewGroup parent, final View replaceView, final View newView) {
        controller.cancelCurrent();

        ViewGroup p = (ViewGroup) newView.getParent();
        if (p != null) {
            p.removeView(newView);
        }

        // The width is read now, so parent must already be laid out; at width 0 nothing moves.
        // With width 1080, leftward, replaceView goes from translationX 0 to -1080.
        int parentWidth = parent.getWidth();

        List<Animator> animators = new ArrayList<>(3);
        if (leftward) {
            newView.setPivotX(0);
            // The pivot sits at the left edge, halfway down, so the tilt hinges on the left side
            // instead of the centre.
            newView.setPivotY(parent.getHeight() / 2f);
            animators.add(ObjectAnimator.ofFloat(replaceView, "translationX", 0, -parentWidth));
            animators.add(ObjectAnimator.ofFloat(newView, "rotationY", 2.5f, 0));
            parent.addView(newView, 0);
        } else {
            replaceView.setPivotX(0);
            replaceView.setPivotY(parent.getHeight() / 2f);
            // newView is moved off-screen before it is added, so it does not appear in place
            // during the 100 ms start delay.
            newView.setTranslationX(-parentWidth);
            animators.add(ObjectAnimator.ofFloat(replaceView, "rotationY", 0, 2.5f));
            animators.add(ObjectAnimator.ofFloat(newView, "translationX", -parentWidth, 0));
            parent.addView(newView);
        }

        // Temporary backgrounds are turned on for both views for the length of the slide and
        // turned off again in the end listener.
        if (replaceView instanceof TemporaryBackground) {
            TemporaryBackground temporaryBackground = (TemporaryBackground) replaceView;
            temporaryBackground.setAnimationTemporaryBackgroundEnabled(true);
        }
        if (newView instanceof TemporaryBackground) {
            TemporaryBackground temporaryBackground = (TemporaryBackground) newView;
            temporaryBackground.setAnimationTemporaryBackgroundEnabled(true);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        // An interpolator set on the AnimatorSet is passed to each child animator.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parent.removeView(replaceView);
                replaceView.setAlpha(1);
                // Rotation is reset because in the rightward case replaceView was turned to 2.5
                // degrees. translationX is reset because in the leftward case it was slid away.
                replaceView.setRotationY(0);
                replaceView.setTranslationX(0);

                controller.clearCurrent();

                if (replaceView instanceof TemporaryBackground) {
                    TemporaryBackground temporaryBackground = (TemporaryBackground) replaceView;
                    temporaryBackground.setAnimationTemporaryBackgroundEnabled(false);
                }
                if (newView instanceof TemporaryBackground) {
                    TemporaryBackground temporaryBackground = (TemporaryBackground) newView;
                    temporaryBackground.setAnimationTemporaryBackgroundEnabled(false);
                }
                if (newView instanceof AnimationListener) {
                    ((AnimationListener) newView).onAnimationComplete();
                }
            }
        });
        animatorSet.playTogether(animators);
        animatorSet.setStartDelay(100);
        animatorSet.setDuration(duration);

        animatorSet.start();
        controller.replaceCurrent(animatorSet);
    }

    /**
     * Swaps replaceView for newView in one of several slide styles, all of whose animators run
     * together. The switch sets newView's starting offset or alpha and picks three flags.
     * addAtFront inserts newView at index 0 beneath replaceView, temporaryBackground toggles
     * TemporaryBackground on both views for the run, and decelerate chooses the interpolator.
     */
    public static void slideTransition(long duration, AnimationController controller,
                                       SlideStyle style, final ViewGroup parent,
                                       final View replaceView, View newView) {
        controller.cancelCurrent();

        ViewGroup p = (ViewGroup) newView.getParent();
        if (p != null) {
            p.removeView(newView);
        }

        // Offsets are whole parent dimensions, so the parent must already be measured. Trace for
        // UP with height 800: newView goes from -800 to 0 while replaceView goes from 0 to 800, so
        // both move downward together.
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        boolean addAtFront = false;
        boolean temporaryBackground = false;
        boolean decelerate = false;

        List<Animator> animators = new ArrayList<>(3);
        switch (style) {
            case UP: {
                newView.setTranslationY(-parentHeight);
                animators.add(ObjectAnimator.ofFloat(replaceView, "translationY", 0, parentHeight));
                animators.add(ObjectAnimator.ofFloat(newView, "translationY", -parentHeight, 0));
                break;
            }
            case DOWN: {
                newView.setTranslationY(parentHeight);
                animators.add(ObjectAnimator.ofFloat(replaceView, "translationY", 0, -parentHeight));
                animators.add(ObjectAnimator.ofFloat(newView, "translationY", parentHeight, 0));
                break;
            }
            case LEFT: {
                newView.setTranslationX(-parentWidth);
                animators.add(ObjectAnimator.ofFloat(replaceView, "translationX", 0, parentWidth));
                animators.add(ObjectAnimator.ofFloat(newView, "translationX", -parentWidth, 0));
                break;
            }
            case RIGHT: {
                newView.setTranslationX(parentWidth);
                animators.add(ObjectAnimator.ofFloat(replaceView, "translationX", 0, -parentWidth));
                animators.add(ObjectAnimator.ofFloat(newView, "translationX", parentWidth, 0));
                break;
            }
            // newView sits underneath (addAtFront) at alpha 0.75 and brightens to 1 as replaceView
            // slides off to the right and uncovers it.
            case REVEAL_LEFT: {
                newView.setAlpha(0.75f);
                animators.add(ObjectAnimator.ofFloat(replaceView, "translationX", 0, parentWidth));
                animators.add(ObjectAnimator.ofFloat(newView, "alpha", 0.75f, 1));
                addAtFront = true;
                temporaryBackground = true;
                decelerate = true;
                break;
            }
            // The OVERLAY styles leave replaceView in place and dim it from alpha 1 to 0.75, while
            // newView, appended above because addAtFront stays false, slides over it.
            case OVERLAY_LEFT: {
                newView.setTranslationX(-parentWidth);
                animators.add(ObjectAnimator.ofFloat(replaceView, "alpha", 1, 0.75f));
                animators.add(ObjectAnimator.ofFloat(newView, "translationX", parentWidth, 0));
                temporaryBackground = true;
                decelerate = true;
                break;
            }
            case OVERLAY_RIGHT: {
                newView.setTranslationX(parentWidth);
                animators.add(ObjectAnimator.ofFloat(replaceView, "alpha", 1, 0.75f));
                animators.add(ObjectAnimator.ofFloat(newView, "translationX", -parentWidth, 0));
                temporaryBackground = true;
                decelerate = true;
                break;
            }
            case FLIP_UP: {
                newView.setTranslationY(-parentHeight);
                animators.add(ObjectAnimator.ofFloat(replaceView, "translationY", 0, -parentHeight));
                animators.add(ObjectAnimator.ofFloat(newView, "translationY", -parentHeight, 0));
                break;
            }
            // Any other style returns without animating. By now newView has already been detached
            // from its old parent, and it is not added to parent.
            default:
                return;
        }

        if (addAtFront) {
            parent.addView(newView, 0);
        } else {
            parent.addView(newView);
        }

        if (temporaryBackground) {
            if (replaceView instanceof TemporaryBackground) {
                TemporaryBackground background = (TemporaryBackground) replaceView;
                background.setAnimationTemporaryBackgroundEnabled(true);
            }
            if (newView instanceof TemporaryBackground) {
                TemporaryBackground background = (TemporaryBackground) newView;
                background.setAnimationTemporaryBackgroundEnabled(true);
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        // The flag chosen in the switch selects AccelerateInterpolator for the reveal and overlay
        // styles and AccelerateDecelerateInterpolator for the plain slides.
        animatorSet.setInterpolator(decelerate ?
                new AccelerateInterpolator() :
                new AccelerateDecelerateInterpolator());

        // The listener is an anonymous class and can capture only effectively final locals, but
        // temporaryBackground is reassigned in the switch, so a final copy is needed.
        final boolean finalTemporaryBackground = temporaryBackground;
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parent.removeView(replaceView);
                // Restores the alpha that the OVERLAY styles dimmed.
                replaceView.setAlpha(1);
                controller.clearCurrent();

                if (finalTemporaryBackground) {
                    if (replaceView instanceof TemporaryBackground) {
                        TemporaryBackground background = (TemporaryBackground) replaceView;
                        background.setAnimationTemporaryBackgroundEnabled(false);
                    }
                    if (newView instanceof TemporaryBackground) {
                        TemporaryBackground background = (TemporaryBackground) newView;
                        background.setAnimationTemporaryBackgroundEnabled(false);
                    }
                }

                if (newView instanceof AnimationListener) {
                    ((AnimationListener) newView).onAnimationComplete();
                }
            }
        });
        animatorSet.playTogether(animators);
        animatorSet.setStartDelay(50);
        animatorSet.setDuration(duration);

        animatorSet.start();
        controller.replaceCurrent(animatorSet);
    }

    /**
     * Pops a view in. It is held at scale 0 during a 50 ms delay, then scales from 1.3 to 1
     * together with alpha 0 to 1, slowing down. controller may be null, in which case the
     * animation is neither tracked nor cancelled.
     */
    public static void bounceIn(long duration, AnimationController controller, View view) {
        if (controller != null) {
            controller.cancelCurrent();
        }

        // Scale 0 keeps the view from showing during the start delay. The scale animators then
        // start from 1.3, so the view appears oversized and shrinks to normal.
        view.setScaleX(0);
        view.setScaleY(0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(50);
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (controller != null) {
                    controller.clearCurrent();
                }
            }
        });

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.3f, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.3f, 1);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.start();

        if (controller != null) {
            controller.replaceCurrent(animatorSet);
        }
    }

    /**
     * Scales the view on both axes around its pivot, from 0 to 1, or from 1 to 0 when reverse is
     * true. Visibility is not touched, so a reversed run leaves the view laid out but drawn at
     * scale 0. controller is optional, as in bounceIn.
     */
    public static void scaleTransition(long duration, AnimationController controller, boolean reverse, View view) {
        final float startScale = reverse ? 1 : 0;
        final float endScale = reverse ? 0 : 1;
        if (controller != null) {
            controller.cancelCurrent();
        }

        view.setScaleX(startScale);
        view.setScaleY(startScale);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(50);
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (controller != null) {
                    controller.clearCurrent();
                }
            }
        });

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", startScale, endScale);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", startScale, endScale);
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.start();

        if (controller != null) {
            controller.replaceCurrent(animatorSet);
        }
    }

    /**
     * Returns 90 ms the first time any reveal asks and 50 ms on every later call, using the static
     * initialized flag.
     */
    private static long nextStartDelay() {
        if (initialized) {
            return 50;
        } else {
            initialized = true;
            return 90;
        }
    }

    /**
     * Opens newView with a circular reveal that grows from the open-animation target's centre. A
     * zero-radius reveal on newView first lasts nextStartDelay() ms. Then, together for duration
     * ms: openAnimationDim rises from 0 to 1, the reveal grows to the farthest-corner radius,
     * replaceView scales from 1 to 3 when initialScale exceeds 1, and a copy of the target icon
     * fades out while doubling in size. Unlike startOpenAnimation, the target is read here but not
     * cleared.
     */
    @SuppressLint({"RtlHardcoded", "ObjectAnimatorBinding"})
    @TargetApi(21)
    public static void startOpenRevealAnimation(final long duration, final AnimationController controller, final FrameLayout containerBase, final View replaceView, final View newView,
                                                final OpenAnimationSupport openAnimationSupport, final float initialScale) {

        // When the flag is false, the call becomes an immediate swap through replaceView.
        if (!CatalogIds.permissionsApi23) {
            replaceView(containerBase, replaceView, newView);
            return;
        }

        OpenAnimationSupport.OpenAnimationTarget openAnimationTarget = openAnimationSupport.getOpenAnimationTarget();
        // With no recorded target there is no origin for the reveal, so the views are swapped
        // without animation.
        if (openAnimationTarget == null) {
            replaceView(containerBase, replaceView, newView);
            return;
        }

        final int containerWidth = containerBase.getWidth();
        final int containerHeight = containerBase.getHeight();

        // Radius from the origin to the farthest container corner.
        final int originX = openAnimationTarget.center.first;
        final int originY = openAnimationTarget.center.second;
        // Example: a 1080 × 1920 container with origin (100, 200) gives xx = 980² = 960400 and yy
        // = 1720² = 2958400. The four squared corner distances are then 50000, 2968400, 1000400
        // and 3918800, so radius = (int) sqrt(3918800) = 1979, reaching the bottom-right corner.
        int xx = (containerWidth - originX) * (containerWidth - originX);
        int yy = (containerHeight - originY) * (containerHeight - originY);
        int radius00 = originX * originX + originY * originY;
        int radius01 = originX * originX + yy;
        int radius10 = originY * originY + xx;
        int radius11 = xx + yy;
        int radius = (int) Math.sqrt(Math.max(Math.max(radius00, radius01), Math.max(radius10, radius11)));

        final IconView iconView = new IconView(containerBase.getContext());
        iconView.setWidth(openAnimationTarget.size.first);
        iconView.setHeight(openAnimationTarget.size.second);
        iconView.setIcon(openAnimationTarget.drawable, false);
        FrameLayout.LayoutParams iconLayoutParams = ViewUtil.frameLayoutParams(false, false);
        // The margins centre the icon copy on the target centre. A centre of (200, 300) and a size
        // of (48, 48) give margins (176, 276).
        iconLayoutParams.leftMargin = openAnimationTarget.center.first - openAnimationTarget.size.first / 2;
        iconLayoutParams.topMargin = openAnimationTarget.center.second - openAnimationTarget.size.second / 2;
        iconView.setLayoutParams(iconLayoutParams);

        // The running transition is cancelled only after all inputs are read, so the fallback
        // returns above leave it untouched.
        controller.cancelCurrent();

        ViewGroup oldParent = (ViewGroup) newView.getParent();
        if (oldParent != null) {
            oldParent.removeView(newView);
        }

        if (replaceView instanceof TemporaryBackground) {
            TemporaryBackground temporaryBackground = (TemporaryBackground) replaceView;
            temporaryBackground.setAnimationTemporaryBackgroundEnabled(true);
        }
        if (newView instanceof TemporaryBackground) {
            TemporaryBackground temporaryBackground = (TemporaryBackground) newView;
            temporaryBackground.setAnimationTemporaryBackgroundEnabled(true);
        }

        // newView is added above replaceView, and the icon above both, so the icon draws over the
        // content being revealed.
        containerBase.addView(newView);
        containerBase.addView(iconView);

        // Assemble the full animation chain.
        Animator preReveal = ViewAnimationUtils.createCircularReveal(newView, originX, originY, 0, 0);
        // preReveal clips newView to a zero-radius circle during the start delay, so it stays
        // hidden between being added and the growing reveal.
        preReveal.setDuration(nextStartDelay());

        // With the pivot at the origin, replaceView's scale-up expands away from the reveal
        // origin.
        replaceView.setPivotX(originX);
        replaceView.setPivotY(originY);

        AnimatorSet subAnimatorSet1 = new AnimatorSet();
        Collection<Animator> subAnimators1 = new ArrayList<>();

        // ObjectAnimator drives openAnimationDim by name, through the setOpenAnimationDim(float)
        // setter that is also called in the end listener. The ObjectAnimatorBinding lint
        // suppression covers this unchecked binding.
        Animator dimAnimator = ObjectAnimator.ofFloat(openAnimationSupport, "openAnimationDim", 0f, 1f);
        dimAnimator.setDuration(duration);
        subAnimators1.add(dimAnimator);

        Animator reveal = ViewAnimationUtils.createCircularReveal(newView, originX, originY, 0, radius);
        reveal.setDuration(duration);
        subAnimators1.add(reveal);

        // Only an initialScale above 1 adds the scale-up of replaceView.
        if (initialScale > 1) {
            final Animator positionAnimator = ObjectAnimator.ofPropertyValuesHolder(replaceView,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 3f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 3f));
            positionAnimator.setInterpolator(new AccelerateInterpolator());
            positionAnimator.setDuration(duration);
            subAnimators1.add(positionAnimator);
        }

        ObjectAnimator iconAnimator = ObjectAnimator.ofPropertyValuesHolder(iconView,
                PropertyValuesHolder.ofFloat("alpha", 1, 0),
                PropertyValuesHolder.ofFloat("scaleX", 1, 2),
                PropertyValuesHolder.ofFloat("scaleY", 1, 2));
        iconAnimator.setDuration(duration);
        subAnimators1.add(iconAnimator);

        subAnimatorSet1.playTogether(subAnimators1);

        AnimatorSet finalAnimatorSet = new AnimatorSet();
        finalAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                containerBase.removeView(replaceView);
                containerBase.removeView(iconView);

                replaceView.setAlpha(1);
                replaceView.setScaleX(1);
                replaceView.setScaleY(1);
                openAnimationSupport.setOpenAnimationDim(1f);
                controller.clearCurrent();

                if (replaceView instanceof TemporaryBackground) {
                    TemporaryBackground temporaryBackground = (TemporaryBackground) replaceView;
                    temporaryBackground.setAnimationTemporaryBackgroundEnabled(false);
                }
                if (newView instanceof TemporaryBackground) {
                    TemporaryBackground temporaryBackground = (TemporaryBackground) newView;
                    temporaryBackground.setAnimationTemporaryBackgroundEnabled(false);
                }

                if (newView instanceof AnimationListener) {
                    ((AnimationListener) newView).onAnimationComplete();
                }
            }
        });
        // The grow reveal and its companions start only once preReveal has finished. The end
        // listener fires after both.
        finalAnimatorSet.playSequentially(preReveal, subAnimatorSet1);

        finalAnimatorSet.start();

        controller.replaceCurrent(finalAnimatorSet);
    }

    /**
     * Swaps views by collapsing replaceView into the target centre. newView is inserted beneath
     * replaceView. After nextStartDelay() ms, and over duration, replaceView's circular clip
     * shrinks from the farthest-corner radius to 0, openAnimationDim falls from 1 to 0, newView
     * scales from initialScale to 1 when initialScale exceeds 1, and the icon copy fades in while
     * shrinking from 2× to 1×.
     */
    @SuppressLint({"RtlHardcoded", "ObjectAnimatorBinding"})
    @TargetApi(21)
    public static void startOpenAnimation(final long duration, final AnimationController controller, final FrameLayout containerBase, final View replaceView, final View newView,
                                                OpenAnimationSupport openAnimationSupport, final float initialScale) {

        if (!CatalogIds.permissionsApi23) {
            replaceView(containerBase, replaceView, newView);
            return;
        }

        OpenAnimationSupport.OpenAnimationTarget openAnimationTarget = openAnimationSupport.getOpenAnimationTarget();
        // The target is cleared as soon as it is read, so one call uses it up. A later call
        // without a new target falls back to an immediate swap.
        openAnimationSupport.clearOpenAnimationTarget();
        if (openAnimationTarget == null) {
            replaceView(containerBase, replaceView, newView);
            return;
        }

        final int containerWidth = containerBase.getWidth();
        final int containerHeight = containerBase.getHeight();

        // Radius from the origin to the farthest container corner.
        final int originX = openAnimationTarget.center.first;
        final int originY = openAnimationTarget.center.second;
        int xx = (containerWidth - originX) * (containerWidth - originX);
        int yy = (containerHeight - originY) * (containerHeight - originY);
        int radius00 = originX * originX + originY * originY;
        int radius01 = originX * originX + yy;
        int radius10 = originY * originY + xx;
        int radius11 = xx + yy;
        int radius = (int) Math.sqrt(Math.max(Math.max(radius00, radius01), Math.max(radius10, radius11)));

        final IconView iconView = new IconView(containerBase.getContext());
        iconView.setWidth(openAnimationTarget.size.first);
        iconView.setHeight(openAnimationTarget.size.second);
        iconView.setIcon(openAnimationTarget.drawable, false);
        FrameLayout.LayoutParams iconLayoutParams = ViewUtil.frameLayoutParams(false, false);
        iconLayoutParams.leftMargin = openAnimationTarget.center.first - openAnimationTarget.size.first / 2;
        iconLayoutParams.topMargin = openAnimationTarget.center.second - openAnimationTarget.size.second / 2;
        // The icon copy starts invisible because its animator fades it in, unlike in the reveal
        // variant, where it starts opaque.
        iconView.setAlpha(0f);
        iconView.setLayoutParams(iconLayoutParams);

        controller.cancelCurrent();

        ViewGroup oldParent = (ViewGroup) newView.getParent();
        if (oldParent != null) {
            oldParent.removeView(newView);
        }

        // Inserting at replaceView's own index puts newView directly beneath it, since replaceView
        // moves up one slot. When replaceView is not a child, index 0 puts newView at the bottom.
        int replaceIndex = containerBase.indexOfChild(replaceView);
        if(replaceIndex == -1) {
            replaceIndex = 0;
        }
        // The dim is set to its animator's start value before the views appear, so the state
        // during the start delay matches the first frame.
        openAnimationSupport.setOpenAnimationDim(1.0f);
        containerBase.addView(newView, replaceIndex);
        containerBase.addView(iconView);

        if (replaceView instanceof TemporaryBackground) {
            TemporaryBackground temporaryBackground = (TemporaryBackground) replaceView;
            temporaryBackground.setAnimationTemporaryBackgroundEnabled(true);
        }
        if (newView instanceof TemporaryBackground) {
            TemporaryBackground temporaryBackground = (TemporaryBackground) newView;
            temporaryBackground.setAnimationTemporaryBackgroundEnabled(true);
        }

        // The pivot at the origin makes newView's shrink from initialScale close in on the reveal
        // origin. For example, initialScale 1.5 starts it 50% larger around that point.
        newView.setPivotX(originX);
        newView.setPivotY(originY);

        // Assemble the full animation chain.
        AnimatorSet revealAnimatorSet = new AnimatorSet();

        // Here the reveal clips replaceView, the view on top, shrinking it from radius to 0 to
        // uncover newView below.
        Animator reveal = ViewAnimationUtils.createCircularReveal(replaceView, originX, originY, radius, 0);
        reveal.setDuration(duration);
        // A circular reveal's clip goes away when it finishes. The 0-to-0 follow-up keeps
        // replaceView fully clipped for 100 ms more, so revealAnimatorSet lasts duration + 100 ms,
        // longer than subAnimatorSet1.
        Animator unreveal = ViewAnimationUtils.createCircularReveal(replaceView, originX, originY, 0, 0);
        unreveal.setDuration(100);
        revealAnimatorSet.playSequentially(reveal, unreveal);

        AnimatorSet subAnimatorSet1 = new AnimatorSet();
        Collection<Animator> subAnimators1 = new ArrayList<>();

        Animator dimAnimator = ObjectAnimator.ofFloat(openAnimationSupport, "openAnimationDim", 1f, 0f);
        dimAnimator.setDuration(duration);
        subAnimators1.add(dimAnimator);
        if (initialScale > 1) {
            final Animator positionAnimator = ObjectAnimator.ofPropertyValuesHolder(newView,
                    PropertyValuesHolder.ofFloat("scaleX", initialScale, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", initialScale, 1f));

            positionAnimator.setInterpolator(new DecelerateInterpolator());
            positionAnimator.setDuration(duration);
            subAnimators1.add(positionAnimator);
        }

        ObjectAnimator iconAnimator = ObjectAnimator.ofPropertyValuesHolder(iconView,
                PropertyValuesHolder.ofFloat("alpha", 0, 1),
                PropertyValuesHolder.ofFloat("scaleX", 2, 1),
                PropertyValuesHolder.ofFloat("scaleY", 2, 1));
        iconAnimator.setDuration(duration);
        subAnimators1.add(iconAnimator);

        subAnimatorSet1.playTogether(subAnimators1);

        AnimatorSet finalAnimatorSet = new AnimatorSet();
        finalAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                containerBase.removeView(replaceView);
                containerBase.removeView(iconView);

                if (replaceView instanceof TemporaryBackground) {
                    TemporaryBackground temporaryBackground = (TemporaryBackground) replaceView;
                    temporaryBackground.setAnimationTemporaryBackgroundEnabled(false);
                }
                if (newView instanceof TemporaryBackground) {
                    TemporaryBackground temporaryBackground = (TemporaryBackground) newView;
                    temporaryBackground.setAnimationTemporaryBackgroundEnabled(false);
                }

                replaceView.setAlpha(1);
                controller.clearCurrent();

                if (newView instanceof AnimationListener) {
                    ((AnimationListener) newView).onAnimationComplete();
                }
            }
        });
        // Both branches start together. The end listener runs once the longer reveal branch, at
        // duration + 100 ms, has finished.
        finalAnimatorSet.playTogether(revealAnimatorSet, subAnimatorSet1);

        // This method uses a plain start delay instead of a leading zero-radius reveal, and
        // replaceView stays fully drawn during it.
        finalAnimatorSet.setStartDelay(nextStartDelay());
        finalAnimatorSet.start();

        controller.replaceCurrent(finalAnimatorSet);
    }

    /**
     * Turns a circular action icon into newView. A CircleProgressView copy of the icon is placed
     * in iconLayout at slidePosition.position, then newView is revealed from that point while
     * replaceView and the circle fade out. slidePosition.position is in screen coordinates; it is
     * converted to iconLayout coordinates for the circle and to containerBase coordinates for the
     * reveal origin.
     */
    @SuppressLint({"RtlHardcoded", "ObjectAnimatorBinding"})
    @TargetApi(21)
    public static void startIconTransition(long duration, final AnimationController controller,
                                           final ViewGroup containerBase, final View replaceView,
                                           final View newView, FrameLayout iconLayout, SlidePosition slidePosition) {

        if (!CatalogIds.permissionsApi23) {
            replaceView(containerBase, replaceView, newView);
            return;
        }

        final Context context = containerBase.getContext();
        // Screen locations let a single screen point be turned into each container's local
        // coordinates.
        final IntPair containerBaseScreenLocation = ViewUtil.getScreenLocation(containerBase);
        final IntPair iconLayoutScreenLocation = ViewUtil.getScreenLocation(iconLayout);

        CircleProgressView circleProgressView = new CircleProgressView(context);
        Drawable drawable = ActionIcons.getIconAlt(context.getResources(),
                slidePosition.label, false);
        circleProgressView.setIcon(drawable);
        circleProgressView.setSize(ViewUtil.dpToPxInt(context, 56));

        IntPair circleSize = circleProgressView.getRenderSize();
        circleProgressView.setColor(slidePosition.index);
        circleProgressView.setShadow(slidePosition.animation);

        FrameLayout.LayoutParams circleLayoutParams = ViewUtil.frameLayoutParams(false, false);
        circleLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The margins centre the circle on the point using its render size. For example, position
        // (540, 1600), a render size of 160 × 160 and iconLayout at screen (0, 100) give margins
        // 540 − 80 − 0 = 460 and 1600 − 80 − 100 = 1420.
        circleLayoutParams.leftMargin = slidePosition.position.first -
                circleSize.first / 2 - iconLayoutScreenLocation.first;
        circleLayoutParams.topMargin = slidePosition.position.second -
                circleSize.second / 2 - iconLayoutScreenLocation.second;
        circleProgressView.setLayoutParams(circleLayoutParams);

        final int containerWidth = containerBase.getWidth();
        final int containerHeight = containerBase.getHeight();
        // The same point in containerBase coordinates. With containerBase at screen (0, 200),
        // position (540, 1600) becomes origin (540, 1400). The radius is then computed as in the
        // other reveal methods.
        final int originX = slidePosition.position.first - containerBaseScreenLocation.first;
        final int originY = slidePosition.position.second - containerBaseScreenLocation.second;
        // Radius from the origin to the farthest container corner.
        int xx = (containerWidth - originX) * (containerWidth - originX);
        int yy = (containerHeight - originY) * (containerHeight - originY);
        int radius00 = originX * originX + originY * originY;
        int radius01 = originX * originX + yy;
        int radius10 = originY * originY + xx;
        int radius11 = xx + yy;
        int radius = (int) Math.sqrt(Math.max(Math.max(radius00, radius01), Math.max(radius10, radius11)));

        controller.cancelCurrent();

        ViewGroup oldParent = (ViewGroup) newView.getParent();
        if (oldParent != null) {
            oldParent.removeView(newView);
        }

        // newView is added INVISIBLE and made visible only when preReveal ends, so it cannot show
        // before its clip takes effect.
        newView.setVisibility(View.INVISIBLE);
        containerBase.addView(newView);

        // Assemble the full animation chain.

        Animator preReveal = ViewAnimationUtils.createCircularReveal(newView, originX, originY, 0, 0);
        preReveal.setDuration(nextStartDelay());
        preReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                newView.setVisibility(View.VISIBLE);
            }
        });

        // Three animators run together for duration under one accelerating interpolator:
        // replaceView fades from 1 to 0, newView's circle grows from 0 to radius, and the circle
        // copy fades away.
        final Animator replaceFade = ObjectAnimator.ofFloat(replaceView, "alpha", 1, 0);
        replaceFade.setDuration(duration);

        final Animator reveal = ViewAnimationUtils.createCircularReveal(newView, originX, originY, 0, radius);
        reveal.setDuration(duration);

        final Animator circleFade = ObjectAnimator.ofFloat(circleProgressView, "alpha", 1, 0);
        circleFade.setDuration(duration);

        // The circle goes into iconLayout, a different parent from containerBase, so the end
        // listener removes it from iconLayout.
        iconLayout.addView(circleProgressView);

        final AnimatorSet simultaneousAnimatorSet = new AnimatorSet();
        simultaneousAnimatorSet.setInterpolator(new AccelerateInterpolator());
        simultaneousAnimatorSet.playTogether(replaceFade, reveal, circleFade);

        AnimatorSet finalAnimatorSet = new AnimatorSet();
        finalAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Unlike the other reveal methods, this one does not toggle temporary backgrounds.
                containerBase.removeView(replaceView);
                iconLayout.removeView(circleProgressView);

                replaceView.setAlpha(1);
                controller.clearCurrent();

                if (newView instanceof AnimationListener) {
                    ((AnimationListener) newView).onAnimationComplete();
                }
            }
        });
        finalAnimatorSet.playSequentially(preReveal, simultaneousAnimatorSet);

        finalAnimatorSet.start();

        controller.replaceCurrent(finalAnimatorSet);
    }

    /**
     * Completion hook for fadeViews. It is called once the views have their final visibility and
     * alpha.
     */
    public interface AnimationCallback {
        public void onFinished();
    }
}
