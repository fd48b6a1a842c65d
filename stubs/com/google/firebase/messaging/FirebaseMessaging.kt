// Stand-in for Firebase Cloud Messaging, which needs Google's servers and Play services. Tokens
// are issued here; Task is the real com.google.android.gms.tasks one.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
  private var issued: String? = null

  /** A random token, issued on first request and kept until [deleteToken]. */
  val token: Task<String>
    @Synchronized get() = Tasks.forResult(issued ?: UUID.randomUUID().toString().also { issued = it })

  @Synchronized
  fun deleteToken(): Task<Void?> {
    issued = null
    return Tasks.forResult(null)
  }

  companion object {
    private val instance = FirebaseMessaging()

    @JvmStatic
    fun getInstance(): FirebaseMessaging = instance
  }
}

abstract class FirebaseMessagingService : Service() {
  open fun onNewToken(token: String) {}

  open fun onMessageReceived(message: RemoteMessage) {}

  override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
