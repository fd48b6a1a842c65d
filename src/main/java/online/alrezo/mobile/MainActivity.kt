package online.alrezo.mobile

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import online.alrezo.mobile.nativemodule.NexNativeModule

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A notification tap that launched the app carries its action in the intent.
    NexNativeModule.handleLaunchIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // singleTask: taps while the app runs arrive here.
    setIntent(intent)
    NexNativeModule.handleLaunchIntent(intent)
  }
}
