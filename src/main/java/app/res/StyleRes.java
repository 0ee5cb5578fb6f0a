package app.res;

@SuppressWarnings("unused")
public final class StyleRes {
    /**
     * Style resource identifier kept as a fixed numeric value.
     */
    public static final int DEFAULT_STYLE = 2131689474;
}
