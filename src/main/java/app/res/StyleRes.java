package app.res;

import nextapp.fx.R;

@SuppressWarnings("unused")
public final class StyleRes {
    /**
     * Style resource identifier kept as a fixed numeric value.
     */
    public static final int DEFAULT_STYLE = 2131689474;

    /**
     * XML of the action icon set (ActionIcons.initContext).
     */
    public static final int ACTION_ICONS = R.xml.action_icons;
}
