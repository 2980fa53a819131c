/*
 * Passes the chat group of a tapped notification to JS in two ways. One is a process-wide pending
 * id in the companion, which JS takes once through consumePendingOpenChatGroupId. The other is a
 * live "onOpenChatGroup" event, sent only while a React instance is active.
 */
package com.briverix.fieldapp.pro

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.atomic.AtomicReference

/**
 * Hands the chat group of a tapped notification to JS: MainActivity stores it as pending, JS picks
 * it up once, and it is also emitted live as "onOpenChatGroup" when JS is already running.
 */
class ChatNotificationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ChatNotificationModule"

    /** Resolves the pending group id, or null, and clears it so one tap opens the chat once. */
    @ReactMethod
    fun consumePendingOpenChatGroupId(promise: Promise) {
        promise.resolve(pendingOpenChatGroupId.getAndSet(null))
    }

    fun emitOpenChatEvent(groupId: String) {
        val rctx = reactApplicationContext
        // With no active React instance the event is dropped; the id then reaches JS only if it
        // was also stored as pending.
        if (!rctx.hasActiveReactInstance()) return
        val params = Arguments.createMap()
        params.putString("groupId", groupId)
        rctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("onOpenChatGroup", params)
    }

    companion object {
        /**
         * Lives in the companion, so it outlives module instances and can be set before any React
         * context exists; getAndSet makes read-and-clear a single atomic step.
         */
        private val pendingOpenChatGroupId = AtomicReference<String?>(null)

        fun setPendingOpenChatGroupId(groupId: String) {
            pendingOpenChatGroupId.set(groupId)
        }
    }
}
