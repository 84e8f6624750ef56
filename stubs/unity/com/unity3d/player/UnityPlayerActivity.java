// Stand-in for Unity's player activity: the Unity engine is not rebuilt here. It is a plain
// Activity, so the plug-in that extends it compiles and Robolectric can build it as Unity's host.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
