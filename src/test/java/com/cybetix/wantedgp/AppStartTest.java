/*
 * Checks the app's start-up wiring under Robolectric. The package's launch intent must name
 * UnityPlayerActivity, and creating that activity must make it UnityPlayer.currentActivity.
 * Resource ids from the com.cybetix.modules and com.fenrerex.attachmentmail R classes must resolve
 * to the application label, the manifest's network security config, and XML files with the
 * expected root elements.
 */
package com.cybetix.wantedgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsUnityActivity() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher class is read from the launch intent the package manager builds for this
        // package; if there is no launcher, this chain fails on a null intent.
        String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
        assertEquals(UnityPlayerActivity.class.getName(), launcher);

        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void committedResourceIdsResolve() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        assertEquals(app.getString(com.cybetix.modules.R.string.app_name),
                app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        // The manifest's networkSecurityConfig must be the same id that the modules R class names.
        assertEquals(com.cybetix.modules.R.xml.network_security_config,
                app.getApplicationInfo().networkSecurityConfigRes);
        assertEquals("network-security-config", rootTag(app, com.cybetix.modules.R.xml.network_security_config));
        assertEquals("paths", rootTag(app, com.fenrerex.attachmentmail.R.xml.file_paths));
    }

    /**
     * Returns the name of an XML resource's root element: next() skips the document start and any
     * other events until the first start tag.
     */
    private static String rootTag(Context app, int id) throws Exception {
        XmlResourceParser parser = app.getResources().getXml(id);
        while (parser.next() != XmlPullParser.START_TAG) {
            // skip to the root element
        }
        return parser.getName();
    }
}
