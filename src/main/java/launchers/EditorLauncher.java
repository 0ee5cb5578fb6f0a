package launchers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.launch.ActivityLauncher;

import java.io.File;

public class EditorLauncher {
    /**
     * Opens the in-app text editor; with a null path it starts with no file data.
     */
    public static void openEditor(Context context, String filePath) {
        Intent intent = new Intent();
        intent.setClassName(context, "nextapp.fx.ui.textedit.EditorActivity");
        if (filePath != null) {
            // Passes a plain file URI, which is acceptable here because the target activity
            // belongs to this application.
            intent.setData(Uri.fromFile(new File(filePath)));
        }
        ActivityLauncher.startForResult(context, intent, 1);
    }
}
