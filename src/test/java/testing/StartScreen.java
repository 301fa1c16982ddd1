package testing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric plays the host, builds the start screen named by
 * -Dscreen, runs it to resumed and prints the texts of its visible views. Its name keeps it out
 * of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Engine.grantPermissions();
        String name = System.getProperty("screen", "cn.dalbenor.joywaybeacon.MainActivity");
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        System.out.println("== " + name);
        print(activity.getWindow().getDecorView());
        Engine.reset();
    }

    static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : text.getHint()));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
