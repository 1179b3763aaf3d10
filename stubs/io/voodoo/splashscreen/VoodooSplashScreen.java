// Stand-in for the Voodoo splash-screen SDK (outside code not served here): shows the studio
// logo and the version over the given view, then removes itself.
package io.voodoo.splashscreen;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class VoodooSplashScreen {
    public static final long DURATION_MILLIS = 2000;

    private VoodooSplashScreen() {
    }

    public static void show(ViewGroup parent, Drawable logo, String version) {
        LinearLayout splash = new LinearLayout(parent.getContext());
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(Color.WHITE);
        splash.setTag("splash");
        if (logo != null) {
            ImageView image = new ImageView(parent.getContext());
            image.setImageDrawable(logo);
            splash.addView(image);
        }
        TextView text = new TextView(parent.getContext());
        text.setText(version);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        splash.addView(text);
        parent.addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.postDelayed(() -> parent.removeView(splash), DURATION_MILLIS);
    }
}
