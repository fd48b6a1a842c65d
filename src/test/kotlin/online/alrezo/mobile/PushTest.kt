/*
 * Drives NexMessagingService under Robolectric with data-only pushes and reads back what it posts
 * to the system NotificationManager. Each push() call runs App.nexNative() and then a newly
 * created service, so every push goes through a new service instance. shown() pushes, takes the
 * newest active notification's title and text, and then cancels everything, so the next case in
 * the same test starts from an empty tray. The token tests check both the stored preference and
 * the event emitted to JavaScript.
 */
package online.alrezo.mobile

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import online.alrezo.mobile.nativemodule.NexMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
  /**
   * A getter, so the manager is looked up from App.application on every use rather than held by
   * the test instance.
   */
  private val manager get() = App.application.getSystemService(NotificationManager::class.java)

  private fun push(vararg data: Pair<String, String>): NexMessagingService {
    App.nexNative()
    val service = Robolectric.buildService(NexMessagingService::class.java).create().get()
    // The pairs become the message's data payload, so title, text and tag come from the service's
    // handling of these keys alone.
    service.onMessageReceived(RemoteMessage(mapOf(*data)))
    return service
  }

  private fun shown(vararg data: Pair<String, String>): List<String?> {
    push(*data)
    // last() throws if the push posted nothing, which fails the test instead of yielding nulls.
    val extras = manager.activeNotifications.last().notification.extras
    // Clears the tray so the next shown() call in the same test reads only its own notification.
    manager.cancelAll()
    return listOf(extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun messagePushPostsItsLocalizedText() {
    push(
      "type" to "message", "tag" to "g:1", "kind" to "group", "groupName" to "Team",
      "sender" to "Ana", "previewKind" to "voice", "groupId" to "1",
    )
    val posted = manager.activeNotifications.single()
    // The tag key from the payload becomes the posted notification's tag.
    assertEquals("g:1", posted.tag)
    assertEquals("Team", posted.notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Ana: \uD83C\uDFA4 Voice message", posted.notification.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun messageTextFollowsItsKind() {
    // A mention in a channel titles the notification with the sender, and an attachment preview
    // has no sender prefix.
    assertEquals(listOf("Ana mentioned you", "\uD83D\uDCCE Attachment"),
      shown("type" to "message", "kind" to "channel", "mentioned" to "1", "sender" to "Ana", "previewKind" to "attachment"))
    // Without a sender the text falls back to Someone, and a channel's title is its name after a
    // #.
    assertEquals(listOf("#geral", "Someone: New message"),
      shown("type" to "message", "kind" to "channel", "channelName" to "geral", "previewKind" to "text"))
    // A direct message with previewText shows that text as is, under a generic title.
    assertEquals(listOf("New message", "oi"),
      shown("type" to "message", "kind" to "dm", "previewKind" to "text", "previewText" to "oi"))
    // A group with no groupName is titled Group.
    assertEquals(listOf("Group", "Ana: New activity"),
      shown("type" to "message", "kind" to "group", "sender" to "Ana", "previewKind" to "activity"))
    // With no kind, title and body are shown exactly as sent.
    assertEquals(listOf("Ana", "Oi"), shown("type" to "message", "title" to "Ana", "body" to "Oi"))
  }

  @Test
  fun callPushRingsAndCallCancelRemovesIt() {
    push("type" to "call", "caller" to "Ana", "userId" to "u1", "callType" to "voice")
    val call = manager.activeNotifications.single().notification
    assertEquals("Ana", call.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("NEX voice call", call.extras.getString(Notification.EXTRA_TEXT))
    // The cancel carries no caller or tag, yet the ringing notification is removed.
    push("type" to "call_cancel")
    assertEquals(0, manager.activeNotifications.size)
  }

  @Test
  fun callerNameRule() {
    // Only index 0, the title, is checked. A named group call is titled after the group. A group
    // with an empty or absent name falls back to NEX call, and so does a caller that is only
    // whitespace, even when callerName is set. callerName is used when caller is absent.
    assertEquals("Group call — Team", shown("type" to "call", "kind" to "group", "groupName" to "Team")[0])
    assertEquals("NEX call", shown("type" to "call", "kind" to "group", "groupName" to "", "callerName" to "X")[0])
    assertEquals("NEX call", shown("type" to "call", "caller" to " ", "callerName" to "X")[0])
    assertEquals("Bia", shown("type" to "call", "callerName" to "Bia")[0])
    assertEquals("NEX call", shown("type" to "call", "kind" to "group")[0])
  }

  @Test
  fun newTokenIsStoredAndEmitted() {
    // push() with no data still builds a working service to call onNewToken on.
    push().onNewToken("tok-1")
    assertEquals("tok-1", App.application.getSharedPreferences("nex_prefs", 0).getString("push_token", null))
    assertEquals(listOf("tok-1"), App.events("NexNative.pushToken"))
  }

  @Test
  fun pushTokenIsKeptUntilDeleted() {
    val nex = App.nexNative()
    val token = App.call(nex::getPushToken).value
    assertNotNull(token)
    assertEquals(token, App.call(nex::getPushToken).value)
    App.call(nex::deletePushToken)
    // After deletion the next getPushToken gives a different value, so the old token is not kept.
    assertNotEquals(token, App.call(nex::getPushToken).value)
  }
}
