// Stand-in for the Unity engine's player view (the engine itself is a host and is not rebuilt):
// a plain black view that follows the lifecycle the activity passes on.
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private boolean running;

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void destroy() {
        running = false;
        removeAllViews();
    }

    public boolean isRunning() {
        return running;
    }
}
