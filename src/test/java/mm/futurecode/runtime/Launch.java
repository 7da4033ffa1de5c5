/*
 * Starts the app as its host does, with Robolectric standing in for Android: the manifest's
 * launcher entry names the activity, which is launched with the shipped assets, and what the user
 * then sees is printed. Not a test; run it with: mvn test -Dtest=Launch
 */
package mm.futurecode.runtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    static ActivityController<? extends Activity> launch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Class<? extends Activity> type = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, i).setup();
    }

    @Test
    public void start() throws Exception {
        View v = launch().get().findViewById(android.R.id.content);
        View shown = ((ViewGroup) v).getChildAt(0);
        System.out.println(shown instanceof WebView
                ? "WebView loaded " + shadowOf((WebView) shown).getLastLoadedUrl()
                : "Shown: " + ((TextView) shown).getText());
    }
}
