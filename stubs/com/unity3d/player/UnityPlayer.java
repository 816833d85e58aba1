/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: its one member that the
 * plug-in calls prints the message that the engine would pass to a script.
 */
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
