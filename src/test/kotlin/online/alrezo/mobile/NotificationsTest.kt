package online.alrezo.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import com.facebook.react.bridge.ReactApplicationContext
import online.alrezo.mobile.nativemodule.NexCallService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
  private val manager get() = App.application.getSystemService(NotificationManager::class.java)

  private fun posted(): List<Notification> = manager.activeNotifications.map { it.notification }

  private fun launchAction(notification: Notification, action: Int? = null): String? {
    val pending = if (action == null) notification.contentIntent else notification.actions[action].actionIntent
    return shadowOf(pending).savedIntent.getStringExtra("online.alrezo.mobile.LAUNCH_ACTION")
  }

  @Test
  fun messageNotificationOpensTheAppAndCancelsByTag() {
    val nex = App.nexNative()
    nex.showMessageNotification("""{"tag":"dm:u1","title":"Ana","body":"Oi","data":{"userId":"u1"}}""")
    nex.showMessageNotification("""{"tag":"dm:u1","title":"Ana","body":"Tudo bem?","data":{"userId":"u1"}}""")
    nex.showMessageNotification("""{"tag":"dm:u2","title":"Bia","body":"Olá"}""")
    val message = manager.activeNotifications.single { it.tag == "dm:u1" }.notification
    assertEquals("Tudo bem?", message.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("""{"type":"open","data":{"userId":"u1"}}""", launchAction(message))
    assertEquals(MainActivity::class.java.name, shadowOf(message.contentIntent).savedIntent.component!!.className)
    nex.cancelNotification("dm:u1")
    assertEquals(listOf("dm:u2"), manager.activeNotifications.map { it.tag })
    nex.cancelAllNotifications()
    assertEquals(0, posted().size)
  }

  @Test
  fun incomingCallIsDeclinedThroughTheReceiver() {
    val nex = App.nexNative()
    nex.showIncomingCall("""{"callerName":"Ana","callType":"video","data":{"kind":"dm","fromId":"u1"}}""")
    val call = posted().single()
    assertEquals("Ana", call.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("NEX video call", call.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(Notification.CATEGORY_CALL, call.category)
    assertEquals("""{"type":"call","data":{"kind":"dm","fromId":"u1"}}""", launchAction(call))
    assertEquals(call.contentIntent, call.fullScreenIntent)
    call.actions[0].actionIntent.send()
    App.idle()
    assertEquals(0, posted().size)
    assertEquals(listOf("""{"type":"decline","data":{"kind":"dm","fromId":"u1"}}"""), App.events("NexNative.action"))
  }

  @Test
  fun answerReachesJavaScriptOrWaitsForConsumeLaunchAction() {
    val activity = App.start()
    val nex = App.nexNative()
    nex.showIncomingCall("""{"callerName":"Ana","callType":"voice","data":{"kind":"dm"}}""")
    val answer = shadowOf(posted().single().actions[1].actionIntent).savedIntent
    activity.newIntent(answer)
    assertEquals(listOf("""{"type":"answer","data":{"kind":"dm"}}"""), App.events("NexNative.action"))
    App.application.reactHost.destroy()
    nex.showIncomingCall("""{"callerName":"Ana","callType":"voice","data":{"kind":"dm"}}""")
    activity.newIntent(shadowOf(posted().single().actions[1].actionIntent).savedIntent)
    assertEquals(1, App.events("NexNative.action").size)
    val restarted = App.nexNative()
    assertEquals("""[{"type":"answer","data":{"kind":"dm"}}]""", App.call(restarted::consumeLaunchAction).value)
    assertNull(App.call(restarted::consumeLaunchAction).value)
  }

  @Test
  fun callServiceRunsInTheForegroundAndHangsUp() {
    val nex = App.nexNative()
    assertNull(App.call { nex.startCallService("""{"title":"Sala","text":"Em chamada","camera":true}""", it) }.code)
    val started = shadowOf(App.application).nextStartedService
    val service = Robolectric.buildService(NexCallService::class.java, started).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Sala", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
      service.foregroundServiceType,
    )
    notification.actions[0].actionIntent.send()
    App.idle()
    assertEquals(listOf("""{"type":"hangup"}"""), App.events("NexNative.action"))
    nex.stopCallService()
    assertEquals(NexCallService::class.java.name, shadowOf(App.application).nextStoppedService.component!!.className)
  }

  @Test
  fun setAppLanguageRenamesTheChannels() {
    val nex = App.nexNative()
    nex.setAppLanguage("pt")
    assertEquals("Mensagens", manager.getNotificationChannel("nex_messages").name)
    nex.setAppLanguage("en")
    assertEquals("Messages", manager.getNotificationChannel("nex_messages").name)
    assertEquals("Ongoing call", manager.getNotificationChannel("nex_ongoing_call").name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("nex_incoming_call").importance)
  }
}
