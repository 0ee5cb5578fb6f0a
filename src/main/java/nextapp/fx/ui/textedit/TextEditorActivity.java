/*
 * Forwards to EditorActivity through ActivityLauncher and finishes itself if the launcher reports
 * success; otherwise it logs the failure and stays open showing an empty layout.
 */
package nextapp.fx.ui.textedit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import app.launch.ActivityLauncher;

public class TextEditorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, EditorActivity.class);
        if (ActivityLauncher.launch(this, intent)) {
            finish();
        } else {
            Log.e("nextapp.fx", "Error launching text editor.", null);
            LinearLayout layout = new LinearLayout(this);
            setContentView(layout);
        }
    }
}
