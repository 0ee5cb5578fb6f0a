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
        View over = menuButton(a, "action_overflow");
        System.out.println("overflow " + over + " roots=" + WindowManagerGlobal.getInstance().getWindowViews().size());
        System.out.println("attached=" + over.isAttachedToWindow() + " token=" + over.getWindowToken() + " shown=" + over.isShown());
        over.performClick();
        System.out.println("immediately showing=" + shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        for (int i = 0; i < 5; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        dump();
        System.out.println("tag=" + over.getTag() + " clickable=" + over.hasOnClickListeners() + " latest=" + shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        android.widget.PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("showing=" + pw.isShowing() + " attached=" + pw.getContentView().isAttachedToWindow());
        View cv = pw.getContentView();
        print(cv, "  P ");
        System.out.println("roots=" + WindowManagerGlobal.getInstance().getWindowViews().size() + " popup=" + org.robolectric.shadows.ShadowPopupWindow.class);
        dump();
        View f = find(pw.getContentView(), "Filter label");
        System.out.println("filter " + f);
        ((View) f.getParent()).performClick();
        for (int i = 0; i < 5; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        dump();
        System.out.println("filter " + f);
    }

    static Object unwrap(Object d) throws Exception {
        if (d instanceof app.drawable.SizedDrawable) {
            java.lang.reflect.Field fd = app.drawable.SizedDrawable.class.getDeclaredField("drawable");
            fd.setAccessible(true);
            return fd.get(d);
        }
        return d;
    }

    static View menuButton(android.app.Activity a, String icon) throws Exception {
        Object t1 = unwrap(nextapp.fx.ui.res.ActionIcons.getIconAlt(a.getResources(), icon, true));
        Object t2 = unwrap(nextapp.fx.ui.res.ActionIcons.getIconAlt(a.getResources(), icon, false));
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View v = findTag(root, t1, t2);
            if (v != null) return v;
        }
        return null;
    }

    static View findTag(View view, Object t1, Object t2) throws Exception {
        if (view.getTag() instanceof items.TitledItem) {
            Object ic = unwrap(((items.TitledItem) view.getTag()).getIcon());
            if (ic != null && (ic == t1 || ic == t2)) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) { View r = findTag(g.getChildAt(i), t1, t2); if (r != null) return r; }
        }
        return null;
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
            print(root, "");
        }
    }
    static void print(View view, String ind) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) { CharSequence t = ((TextView) view).getText(); if (t != null && t.length() > 0) System.out.println(ind + t); }
        if (view instanceof ViewGroup) { ViewGroup g = (ViewGroup) view; for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), ind); }
    }
}
