/*
 * Launches MainActivity under Robolectric and checks that it reports the app's package name,
 * applies the AppTheme style at application level and provides an action bar.
 */
package ai.pridatra.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityOpensWithTheAppsManifestAndTheme() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ai.pridatra.hd", activity.getPackageName());
        assertEquals(R.style.AppTheme, activity.getApplicationInfo().theme);
        assertEquals("AppTheme", activity.getResources().getResourceEntryName(R.style.AppTheme));
        assertNotNull(activity.getActionBar());
    }
}
