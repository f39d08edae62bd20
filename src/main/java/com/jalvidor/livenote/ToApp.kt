package com.jalvidor.livenote

import android.content.Intent
import android.net.Uri

/**
 * Opens url in the app that handles it (the browser for web links). Started from the application
 * context, so the intent needs a new task.
 */
fun toApp(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    LiveNoteApplication.appContext.startActivity(intent)
}
