/*
 * Drives the text editor and its settings screen under Robolectric. The editor's View menu starts
 * TextEditPrefActivity for result, and the tests tap preferences in that activity. The effects are
 * then checked in two places: the package manager's launcher entries, and the editor once the
 * result has come back to it. openSettings asserts the request before it builds the settings
 * activity from the very intent the editor sent, so a changed request code or target fails there
 * first. Preference changes that ask for confirmation go through a dialog whose buttons are
 * pressed by title.
 */
package nextapp.fx.ui.textedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;

import java.util.ArrayList;
import java.util.List;

import app.res.Strings;
import items.TaggedStateItem;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.Picking;
import nextapp.fx.ui.fxsystem.TextEditPrefActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The editor's settings screen, opened from the editor's View menu. */
@RunWith(RobolectricTestRunner.class)
public class TextEditSettingsTest {

    /**
     * Launcher query limited to this app's package. Both launcherEntries and the launch of the
     * entry activity in the first test build on it, so only this app's own MAIN/LAUNCHER
     * activities are counted.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());

    {
        // JUnit makes a new instance for each test method, so this block runs once before every
        // test.
        TestDevice.storage();
    }

    @Test
    public void settingsSwitchTheEditorsLauncherEntryOnAndOff() throws Exception {
        EditorActivity editor = EditorScreen.edit(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class));
        TextEditPrefActivity settings = openSettings(editor);
        CheckBoxPreference shortcut = (CheckBoxPreference) settings.findPreference("textEditLauncherShortcut");
        // Starting state: the shortcut preference is off, and TextEditorActivity does not resolve
        // as a launcher entry.
        assertFalse(shortcut.isChecked());
        assertFalse(launcherEntries().contains(TextEditorActivity.class.getName()));

        // The tap alone changes nothing. Only after the confirmation dialog is answered with the
        // Strings.ld button do the checkbox and the launcher entry switch.
        Picking.tapPreference(settings, "textEditLauncherShortcut");
        EditorScreen.press(settings.getString(Strings.ld));
        assertTrue(shortcut.isChecked());
        assertTrue(launcherEntries().contains(TextEditorActivity.class.getName()));

        // The launcher entry opens the editor and steps aside.
        Activity entry = Robolectric.buildActivity(TextEditorActivity.class, new Intent(LAUNCHER)
                .setClassName(settings, TextEditorActivity.class.getName())).setup().get();
        assertEquals(EditorActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());

        // Switching off asks too; declining keeps the entry.
        Picking.tapPreference(settings, "textEditLauncherShortcut");
        // Cancel leaves the package manager untouched. Only the second tap, once confirmed, turns
        // both the checkbox and the entry off.
        EditorScreen.press(settings.getString(Strings.actionCancel));
        assertTrue(launcherEntries().contains(TextEditorActivity.class.getName()));
        Picking.tapPreference(settings, "textEditLauncherShortcut");
        EditorScreen.press(settings.getString(Strings.ld));
        assertFalse(shortcut.isChecked());
        assertFalse(launcherEntries().contains(TextEditorActivity.class.getName()));
    }

    @Test
    public void leavingTheSettingsRethemesTheEditor() throws Exception {
        EditorActivity editor = EditorScreen.edit(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class));
        TextEditPrefActivity settings = openSettings(editor);
        // Before any change, the View menu does not show the shortcut bar item as selected.
        assertFalse(((TaggedStateItem) EditorScreen.item(editor.getString(Strings.SHORTCUTS))).isSelected());
        Picking.tapPreference(settings, "textEditShortcutBar");
        // Finishing the settings after the shortcut bar preference was toggled yields result code
        // 2, which is asserted before it is handed on.
        settings.finish();
        ShadowActivity shadow = shadowOf(settings);
        assertEquals(2, shadow.getResultCode());

        // Robolectric pairs this intent with the request started in openSettings, so the editor
        // handles that result code and intent. The idle below lets the rebuilt bars reach the view
        // tree.
        shadowOf(editor).receiveResult(new Intent().setClassName(editor, TextEditPrefActivity.class.getName()),
                shadow.getResultCode(), shadow.getResultIntent());
        EditorScreen.idle();
        // The bars are built anew from the settings: the View menu shows the shortcut bar as on.
        assertTrue(((TaggedStateItem) EditorScreen.item(editor.getString(Strings.SHORTCUTS))).isSelected());
        // The toolbar view itself must be present, not only the menu item's state.
        assertTrue(EditorScreen.find(v -> v instanceof TextEditToolbar) != null);
    }

    /** Presses Settings in the editor's View menu and starts the screen it asks for. */
    private static TextEditPrefActivity openSettings(EditorActivity editor) {
        EditorScreen.press(editor.getString(Strings.SETTINGS));
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1005, started.requestCode);
        assertEquals(TextEditPrefActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(TextEditPrefActivity.class, started.intent).setup().get();
    }

    /**
     * Class names of the activities the package manager lists for LAUNCHER. The first test checks
     * that this list follows the launcher-shortcut setting.
     */
    private static List<String> launcherEntries() {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(LAUNCHER, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }
}
