package sc.com.redenvelopes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import sc.com.common.ScGlobal;
import sc.com.common.util.SPUtils;

/** Shared steps of the app's tests: waiting for server replies on the main looper, and screenshots. */
public class Screens {

    /** Idles the main looper until the condition holds (loopj callbacks arrive there), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets pending requests finish: idles the main looper for the given time. */
    public static void settle(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Saves what the view shows as target/screenshots/NAME.png (needs NATIVE graphics). */
    public static File capture(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the app server answers at PATH for the given name/value pairs (state set-up and checks in tests). */
    public static String fetch(String path, String... nameValues) {
        StringBuilder query = new StringBuilder(ScGlobal.basePath + path);
        try {
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                query.append(i == 0 ? "?" : "&").append(nameValues[i]).append('=')
                        .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new URL(query.toString()).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Signs in the member of a WeChat sign-in code: stores the server's member record as "scuser", as the login does. */
    public static void signIn(String code) {
        SPUtils.put(RuntimeEnvironment.getApplication(), "scuser", fetch("bag/memeber/getinfo", "code", code));
    }

    /** Clicks the view of the activity that shows exactly TEXT (for buttons the layouts give no id). */
    public static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }
}
