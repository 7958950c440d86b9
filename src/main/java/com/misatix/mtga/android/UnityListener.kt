/*
 * Sends string messages to a single named Unity object.
 */
package com.misatix.mtga.android

import com.unity3d.player.UnityPlayer

class UnityListener {
    private val listenerName: String

    constructor(listenerName: String) {
        this.listenerName = listenerName
    }

    fun sendMessage(methodName: String, data: String) {
        // Unity invokes methodName on the object whose name is listenerName, passing data.
        UnityPlayer.UnitySendMessage(listenerName, methodName, data)
    }
}
