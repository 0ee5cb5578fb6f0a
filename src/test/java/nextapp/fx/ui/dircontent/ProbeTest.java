package nextapp.fx.ui.dircontent;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core2.Preferences;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.ExplorerActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        File root = TestDevice.storage();
        new File(root, "Docs").mkdir();
        new File(root, "b.txt").createNewFile();
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        ExplorerActivity a = Robolectric.buildActivity(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        dump();
        System.out.println("root=" + root + " primary=" + app.mime.StorageVolumes.getInstance(a).getPrimaryVolume().path + " ext=" + android.os.Environment.getExternalStorageDirectory());
        View v = find(a.getWindow().getDecorView(), "Label storage phone");
        System.out.println("found " + v);
        ((View) v.getParent()).performClick();
        v.performClick();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        dump();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) { View r = find(g.getChildAt(i), text); if (r != null) return r; }
        }
        return null;
    }

    static void dump() {
        System.out.println("-----");
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            print(root, "");
        }
    }
    static void print(View view, String ind) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) { CharSequence t = ((TextView) view).getText(); if (t != null && t.length() > 0) System.out.println(ind + t); }
        if (view instanceof ViewGroup) { ViewGroup g = (ViewGroup) view; for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), ind); }
    }
}
