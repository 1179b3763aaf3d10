// Stand-in for the Unity engine's player view (the engine itself is a host and is not rebuilt):
// a plain black view; no engine runs in it, so the lifecycle the activity passes on only lets go
// of its child views at destroy.
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        removeAllViews();
    }
}
