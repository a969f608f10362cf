/*
 * Forwards the URI of a VIEW intent to a Unity scene. This happens whether the intent launched the
 * activity or arrived later while it was running. Both entry points go through handleDeepLink,
 * which passes the URI string on to the game object.
 */
package mivara.nativeservices;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class DeepLinkActivity extends UnityPlayerActivity{

    /**
     * UnitySendMessage finds its receiver by these names, so they must match the scene's object
     * and method.
     */
    protected static final String gameObject = "MivaraDeeplinkHandler";
    protected static final String deeplinkMethod = "OnDeepLinkURLOpened";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        handleDeepLink(intent);

    }
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }
    protected void handleDeepLink(Intent intent) {

        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            String url = intent.getDataString();

            if (url != null) {
                UnityPlayer.UnitySendMessage(gameObject, deeplinkMethod, url);
            }

        }
    }
}
