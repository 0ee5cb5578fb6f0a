/*
 * Builds Android preference items and adds them to a preference group. createLabelPreference makes
 * a label item with a title, an optional summary and an optional tinted 32dp icon.
 * addLabelPreference wires that item to start an activity class named by a string.
 * addPreferenceByKey fills a header item from the entry that PreferenceItemRegistry holds under
 * the given key.
 */
package nextapp.fx.ui.fxsystem.pref;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import app.drawable.SizedDrawable;

import app.launch.ActivityLauncher;

import nextapp.maui.ui.preference.LabelPreference;

import settings.HeaderPreference;

import app.ui.util.ViewUtil;

import app.res.ColorIds;

public class PreferenceItems {
    public static LabelPreference createLabelPreference(Context context, PreferenceGroup group, int titleRes, int summaryRes, int iconRes, Preference.OnPreferenceClickListener listener) {
        LabelPreference item = new LabelPreference(context);
        item.setTitle(titleRes);
        // A resource id of 0 means no summary; the same rule applies to the icon below.
        if (summaryRes != 0) {
            item.setSummary(summaryRes);
        }
        if (iconRes != 0) {
            Resources res = context.getResources();
            // mutate gives this drawable its own state, so the tint does not change other uses of
            // the same resource.
            Drawable icon = res.getDrawable(iconRes).mutate();
            icon.setTint(res.getColor(ColorIds.preferenceIcon));
            item.setIcon(new SizedDrawable(icon, ViewUtil.dpToPxInt(context, 32)));
        }
        item.setOnPreferenceClickListener(listener);
        group.addPreference(item);
        return item;
    }

    /**
     * The class is resolved in the package of the given context.
     */
    private static boolean launchClass(Context context, String className, Preference item) {
        Intent intent = (new Intent()).setClassName(context, className);
        ActivityLauncher.launch(context, intent);
        // Returning true reports the click as handled.
        return true;
    }

    public static void addLabelPreference(final Context context, PreferenceGroup section, int titleRes, int summaryRes, int iconRes, final String className) {
        createLabelPreference(context, section, titleRes, summaryRes, iconRes, item -> launchClass(context, className, item));
    }
    
    public static void addPreferenceByKey(Context context, PreferenceGroup section, String key) {
        Preference item = new HeaderPreference(context);

        PreferenceItemRegistry.RegistryEntry entry = PreferenceItemRegistry.find(key);
        // An unregistered key adds nothing, and the header item built above is dropped.
        if (entry == null) {
            return;
        }
        
        item.setTitle(entry.titleRes);
        item.setKey(entry.key);
        if (entry.summaryRes != 0) {
            item.setSummary(entry.summaryRes);
        }
        if (entry.iconRes != 0) {
            Resources res = context.getResources();
            Drawable icon = res.getDrawable(entry.iconRes).mutate();
            icon.setTint(res.getColor(ColorIds.preferenceIcon));
            item.setIcon(new SizedDrawable(icon, ViewUtil.dpToPxInt(context, 32)));
        }
        
        section.addPreference(item);
    }
}
