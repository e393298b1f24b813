// Stand-in for Unity's player (Unity is served by no registry): it shows on standard output each
// message that reaches a Unity object, instead of running the object's C# handler.
package com.unity3d.player;

public final class UnityPlayer
{
    public static void UnitySendMessage(final String object, final String method, final String text)
    {
        System.out.println(object + "." + method + "(" + text + ")");
    }
}
