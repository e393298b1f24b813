// Stand-in for Unity's player activity (Unity is served by no registry): a plain Activity, so that
// BluetoothActivity can be built and run without the Unity engine.
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty, so no player view is created or resumed as in Unity's activity.
 */
public class UnityPlayerActivity extends Activity
{
}
