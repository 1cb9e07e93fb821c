package com.mitenia.nexturn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.fragments.LoginFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start command (README), left out of the normal test run:
 * {@code mvn -q -B test -Dtest=StartApp}. Starts the stand-in cloud and the launcher activity
 * under Robolectric as a phone starts the app, prints the texts the splash and then the hub show,
 * and draws the hub's screen into target/start-app.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        startApp();
        System.out.println("The stand-in cloud: " + AylaSystemUtils.serviceBaseURL());
        print("AylaSplashActivity", splash.getWindow().getDecorView());
        waitFor(LoginFragment.class);
        View screen = hub.getWindow().getDecorView();
        print("AylaMainActivity, " + screen().getClass().getSimpleName(), screen);

        // The size is the decor view's laid-out size. A width or height of zero makes createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, the project root under mvn.
        File file = new File("target/start-app.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }

    /** The app stays as the phone shows it; the run ends with the process. */
    @Override
    public void closeApp() {
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        printTexts(root);
    }

    /** The visible texts, in layout order: [x] a checked box, (text) a button, <hint> an empty field. */
    private static void printTexts(View v) {
        // A hidden or gone view is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            // Boxes are tested first because they are also clickable text views and would
            // otherwise print as buttons.
            if (v instanceof CompoundButton) {
                text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
            } else if (v.isClickable() && !(v instanceof android.widget.EditText)) {
                text = "(" + text + ")";
            } else if (text.isEmpty() && t.getHint() != null) {
                text = "<" + t.getHint() + ">";
            }
            // An empty text with no hint prints nothing.
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
