/*
 * Launches the app's setup screen under Robolectric with native graphics, prints its visible view
 * tree to standard output and renders the decor view into a PNG. Host.prepare() runs before
 * Host.launch() so that permissions are granted and the service binding is in place when the
 * launcher activity starts. The print walks the tree depth-first and adds two spaces of indent per
 * level.
 */
package mobi.obvalia.android.scaryprank;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here; run by the README's start command, not by the
 * tests. Opens the launcher screen, prints its visible views and saves it as target/setup-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Android Log output goes to standard output, so the app's own log lines appear mixed in
        // with the printed tree.
        ShadowLog.stream = System.out;
        Host.prepare();
        View root = Host.launch().get().getWindow().getDecorView();
        print(root, "");

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; otherwise FileOutputStream throws and no image
        // is saved.
        try (FileOutputStream out = new FileOutputStream("target/setup-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/setup-screen.png");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only ids above 0x7f000000 are looked up by entry name; views without an id, or with a
        // lower one, print by class name only.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [checked]" : " [ ]");
        }
        if (view instanceof Spinner) {
            line.append(" selected \"").append(((Spinner) view).getSelectedItem()).append('"');
        }
        System.out.println(line);
        // A Spinner is a ViewGroup, but its children are not walked, because its selected item is
        // already printed on its own line.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
