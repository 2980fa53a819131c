/*
 * Checks app start-up: the React context must hold every native module, a second launcher instance
 * over a running one must finish at once yet complete super.onCreate, and back must keep the main
 * activity. ChatStartTest launches with a chat group extra. On a cold start the id must wait as a
 * pending value; on a warm start it must be emitted once as onOpenChatGroup and also kept pending,
 * and each pending value may be read only once.
 */
package com.briverix.fieldapp.pro

import android.content.Intent
import com.briverix.fieldapp.pro.geopdf.GeoPdfConverterModule
import com.briverix.fieldapp.pro.photosphere.PhotoSphereModule
import com.facebook.react.ReactApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class StartTest : AppTest() {

    @Test
    fun startRegistersEveryModuleThroughBothWaysToTheContext() {
        val app = player.app as ReactApplication
        val context = app.reactHost!!.currentReactContext!!
        for (cls in listOf(KmlModule::class.java, LanSyncModule::class.java, ChatNotificationModule::class.java,
            GmsCompatModule::class.java, PhotoSphereModule::class.java, GeoPdfConverterModule::class.java)) {
            assertNotNull(cls.simpleName, context.getNativeModule(cls))
        }
    }

    @Test
    fun extraLauncherInstanceClosesAndBackKeepsTheActivity() {
        // A second start opens another MainActivity that finishes at once; back then finishes
        // nothing.
        assertEquals(listOf("started ${MainActivity::class.java.name}", "finished ${MainActivity::class.java.name}"), run("start"))
        assertEquals(emptyList<String>(), run("back"))

        // The closing instance still calls super.onCreate, which the platform checks (mCalled).
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(player.app, MainActivity::class.java)
        val extra = Robolectric.buildActivity(MainActivity::class.java, intent)
        // Not being the task root is what marks this instance as an extra one.
        shadowOf(extra.get()).setIsTaskRoot(false)
        extra.create()
        assertTrue(extra.get().isFinishing)
        assertTrue(ReflectionHelpers.getField<Boolean>(extra.get(), "mCalled"))
    }
}

class ChatStartTest : AppTest() {
    /**
     * Replaces the default launch with one that carries a chat group extra.
     */
    override val launch = "start geotools_open_chat_group=g42"

    @Test
    fun chatGroupFromColdStartWaitsForJsAndFromWarmStartIsEmittedBothPickedUpOnce() {
        // On a cold start the React context is not there yet: only the pending value carries the id.
        assertTrue(events(launched, "onOpenChatGroup").isEmpty())
        assertEquals("g42", resolve("ChatNotificationModule.consumePendingOpenChatGroupId"))
        // The pending id is used up by the first read, so the second read gives null.
        assertEquals(JSONObject.NULL, resolve("ChatNotificationModule.consumePendingOpenChatGroupId"))

        val warm = run("newintent geotools_open_chat_group=g7")
        assertEquals(1, events(warm, "onOpenChatGroup").size)
        assertEquals("g7", resolve("ChatNotificationModule.consumePendingOpenChatGroupId"))

        // A blank id is neither emitted nor kept.
        assertTrue(events(run("newintent geotools_open_chat_group=  "), "onOpenChatGroup").isEmpty())
        assertEquals(JSONObject.NULL, resolve("ChatNotificationModule.consumePendingOpenChatGroupId"))
    }
}
