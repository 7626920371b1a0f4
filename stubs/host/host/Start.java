// Host stand-in: the start. Stands in for the Android launcher: starts the activity named by
// -Dactivity (default Audio296991) under Robolectric with the real MivorioApplication, does the host's
// part through Host, prints the text on screen and saves a PNG screenshot of the window under target/.
// Run it with: mvn -q test -Dtest=Start -Dactivity=Audio296991 (it is no test: surefire's default run skips it).
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        final String name = System.getProperty("activity", "Audio296991");
        final String pkg = RuntimeEnvironment.getApplication().getPackageName();
        final Class<? extends Activity> cls = Class.forName(pkg + "." + name).asSubclass(Activity.class);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(cls.getName())) {
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        Host.server();
        final Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.pump();
        final View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + "), title: " + activity.getTitle());
        print(decor, "");
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final File png = new File(System.getProperty("build.dir", "target"), name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
        Host.stopAll();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + "[image " + view.getWidth() + "x" + view.getHeight()
                    + (view.getContentDescription() != null ? ": " + view.getContentDescription() : "") + "]");
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + ", "
                    + ((AdapterView<?>) view).getAdapter().getCount() + " items]");
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), view instanceof AdapterView ? indent + "  - " : indent);
            }
        }
    }
}
