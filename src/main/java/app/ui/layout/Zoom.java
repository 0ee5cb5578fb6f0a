package app.ui.layout;

/**
 * This class represents a relative zoom level from -1000 to 1000, used to interpolate values between a minimum and a
 * maximum.
 */
public class Zoom {
    /**
     * Receivers hold a Zoom and read values from it when told to update.
     */
    public interface ZoomListener {
        /**
         * Assigns the Zoom object from which the implementer should take its zoom values, using one of its
         * interpolate(min, max) methods.
         *
         * @param zoom The new Zoom object which should be able to provide data.
         */
        void setViewZoom(Zoom zoom);

        /**
         * This method is called to trigger a redraw or similar update on components which have been assigned a Zoom
         * value implementing this interface.
         */
        void onZoomUpdate();
    }

    /**
     * Shared instance fixed at level 0, so every interpolation returns the midpoint.
     */
    public static final Zoom FIXED = new FixedZoom();

    /**
     * Ensures a given zoom level is within the range -1000 to +1000.
     *
     * @param level The level to test.
     * @return The level, adjusted up or down to the range -1000 to +1000 if required.
     */
    public static int clampLevel(int level) {
        return Math.max(-1000, Math.min(1000, level));
    }

    private int level = 0;

    /**
     * Calculate an interpolated value between start to end relative to the
     * current zoom level.
     *
     * @param start The minimum value in the range to interpolate
     * @param end   The maximum value in the range to interpolate
     * @return An interpolated value.
     */
    public float interpolate(final float start, final float end) {
        float f = start;
        float g = end - start;
        // Maps level -1000..1000 to 0..1; e.g. level 0 between 10 and 20 gives 15.
        f += g * (((float) (level + 1000)) / 2000f);
        return f;
    }

    /**
     * This method performs the same function as {@link #interpolate(float, float)} but with integer values instead of
     * float.
     *
     * @param start The minimum value in the range to interpolate
     * @param end   The maximum value in the range to interpolate
     * @return An interpolated value between the specified start and end values.
     */
    public int interpolateInt(final int start, final int end) {
        int i = start;
        int j = end - start;
        // The float product is truncated toward zero when added back to the int; e.g. level 0
        // between 0 and 3 gives 1.
        i += j * (((float) (level + 1000)) / 2000f);
        return i;
    }

    /**
     * Calculate an interpolated value between min to max relative to the current zoom level with an easing function applied
     *
     * @param min The minimum value in the range to interpolate
     * @param max The maximum value in the range to interpolate
     * @return An interpolated value.
     */
    public float interpolateEaseIn(final float min, final float max) {
        float f = min;
        float g = max - min;
        float h = ((float) (level + 1000)) / 2000f;

        // Squaring the fraction weights the low end; e.g. level 0 gives 25% of the range, not 50%.
        f += g * h * h; // Easing
        return f;
    }

    /**
     * This method performs the same function as {@link #interpolateEaseIn(float, float)} but with integer values instead of
     * float.
     *
     * @param min The minimum value in the range to interpolate
     * @param max The maximum value in the range to interpolate
     * @return The interpolated value.
     */
    public int interpolateIntEaseIn(final int min, final int max) {
        int i = min;
        int j = max - min;
        float h = ((float) (level + 1000)) / 2000f;
        // Same truncation as interpolateInt applies to the eased value.
        i += j * h * h;  // Easing
        return i;
    }

    /**
     * Calculate an interpolated value between min to max relative to the current zoom level with a square-root easing
     * function applied
     *
     * @param min The minimum value in the range to interpolate
     * @param max The maximum value in the range to interpolate
     * @return The interpolated value.
     */
    public float interpolateEaseOut(final float min, final float max) {
        float f = min;
        float g = max - min;
        float h = ((float) (level + 1000)) / 2000f;

        // Square root favors the high end; e.g. level 0 gives about 71% of the range.
        f += g * Math.sqrt(h); // Easing
        return f;
    }

    /**
     * This method returns the current zoom level from -1000 to 1000
     *
     * @return -1000 to 1000, with 0 being the default.
     */
    public int getLevel() {
        return level;
    }

    /**
     * This method sets the current zoom level from -1000 to 1000
     *
     * @param level -1000 to 1000, with 0 being the default.
     */
    public void setLevel(int level) {
        // Out-of-range levels are clamped, so the interpolation fraction always stays within 0..1.
        this.level = clampLevel(level);
    }

    /**
     * Ignores setLevel so that the shared FIXED instance can never be changed by a caller.
     */
    private static class FixedZoom extends Zoom {
        /**
         * {@inheritDoc}
         *
         * @param level This argument is ignored and the level of a FixedZoom cannot be changed.
         */
        @Override
        public void setLevel(int level) {
        }
    }

}
