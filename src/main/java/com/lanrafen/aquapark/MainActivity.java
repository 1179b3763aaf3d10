/*
 * Extends the Unity player activity so that, shortly after creation, it shows the Voodoo splash
 * screen with a studio logo loaded from the app assets when available.
 */
package com.lanrafen.aquapark;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import io.voodoo.splashscreen.VoodooSplashScreen;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends UnityPlayerActivity {

    private static final String VOODOO_SAUCE_VERSION = "4.2.0";
    private static final String STUDIO_LOGO = "studio.png";
    private static final boolean HAS_STUDIO_LOGO = true;
    private static final long START_SPLASH_SCREEN_DELAY_MILLIS = 300;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posting on the player delays the splash by 300 ms after onCreate.
        mUnityPlayer.postDelayed(new Runnable() {
            public void run() {
                // Stays null when the asset cannot be opened, so show then gets a null logo.
                Drawable splashLogo = null;
                // Try-with-resources closes the asset stream after decoding.
                try (InputStream logo = getAssets().open(STUDIO_LOGO)) {
                    splashLogo = Drawable.createFromStream(logo, null);
                } catch (IOException e) {
                    // Without the logo the splash screen is shown anyway.
                }

                VoodooSplashScreen.show(mUnityPlayer, splashLogo, VOODOO_SAUCE_VERSION);
            }
        }, START_SPLASH_SCREEN_DELAY_MILLIS);
    }
}
