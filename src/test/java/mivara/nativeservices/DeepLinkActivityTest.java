/*
 * Drives DeepLinkActivity under Robolectric with VIEW and non-VIEW intents, and checks what
 * reaches Unity and what Util.resolveIntentAction reports. UnityPlayer.UnitySendMessage logs each
 * message under UnityPlayer.TAG, so ShadowLog serves as the record of calls into Unity.
 */
package mivara.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Returns one entry per message sent to Unity, in sending order, which the index checks below
     * rely on.
     */
    private static List<ShadowLog.LogItem> handedToUnity() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG);
    }

    @Test
    public void viewLinksAtLaunchAndWhileRunningGoToUnity() {
        ActivityController<DeepLinkActivity> controller =
                Robolectric.buildActivity(DeepLinkActivity.class, view("https://game.example/a?b=1")).setup();
        // newIntent delivers a second link to the activity that is already running, rather than
        // launching a new one.
        controller.newIntent(view("https://game.example/c"));

        // Exactly two entries: one for each link, and none added by the lifecycle steps in setup.
        assertEquals(2, handedToUnity().size());
        assertEquals("MivaraDeeplinkHandler.OnDeepLinkURLOpened(https://game.example/a?b=1)", handedToUnity().get(0).msg);
        assertEquals("MivaraDeeplinkHandler.OnDeepLinkURLOpened(https://game.example/c)", handedToUnity().get(1).msg);
    }

    @Test
    public void resolveIntentActionGivesTheLaunchLink() {
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, view("https://game.example/a")).setup().get();

        assertEquals("https://game.example/a", Util.resolveIntentAction(activity));
    }

    @Test
    public void otherActionsSendNothingAndResolveToNull() {
        // ACTION_MAIN also carries a URL, so this test shows that the action, not the data,
        // decides whether a link is forwarded.
        Intent main = new Intent(Intent.ACTION_MAIN, Uri.parse("https://game.example/a"));
        ActivityController<DeepLinkActivity> controller = Robolectric.buildActivity(DeepLinkActivity.class, main).setup();
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://game.example/b")));

        assertTrue(handedToUnity().isEmpty());
        // Neither intent is VIEW, so null is expected whichever intent the activity holds.
        assertNull(Util.resolveIntentAction(controller.get()));
    }
}
