/*
 * Describes an action offered on items by a lookup key, a string resource for its label and an
 * icon name, with five shared constants.
 */
package ui.action;

import app.res.Strings;

/**
 * An action offered for an item; actions are equal when their keys are equal.
 */
public class ActionType {
    public static final ActionType OPEN = new ActionType("open",
            Strings.action_open, "action_open");
    public static final ActionType EDIT = new ActionType("edit",
            Strings.action_edit, "action_edit");
    public static final ActionType REARRANGE = new ActionType("rearrange",
            Strings.action_rearrange, "action_sort");
    public static final ActionType DETAILS = new ActionType("details",
            Strings.action_details, "action_details");
    public static final ActionType REMOVE = new ActionType("remove",
            Strings.action_remove, "action_delete");

    public final String iconName;
    public final String key;
    /**
     * String resource id resolved through Resources.getString when a menu label is built.
     */
    public final int labelResource;

    public ActionType(String key, int labelResource, String iconName) {
        this.key = key;
        this.labelResource = labelResource;
        this.iconName = iconName;
    }

    /**
     * Equality and hashCode use only key, so instances with the same key but different labels or
     * icons match in sets and contains checks.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ActionType)) return false;

        return key.equals(((ActionType) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
