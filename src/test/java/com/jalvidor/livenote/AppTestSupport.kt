package com.jalvidor.livenote

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalvidor.livenote.data.LiveNoteDataManager
import com.jalvidor.livenote.data.LiveNoteModel
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Shared by the app-level tests of this package. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Starts MainActivity as the launcher (or [intent]) would; unless [privacyAgreed] is false the privacy agreement
 * is stored first, so the consent sheet stays away.
 */
fun launchApp(intent: Intent? = null, privacyAgreed: Boolean = true): ActivityScenario<MainActivity> {
    if (privacyAgreed) {
        appContext.getSharedPreferences(LiveNotePreference, Context.MODE_PRIVATE).edit()
            .putBoolean(PrivacyPermissionKey, true).commit()
    }
    return if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
}

val ActivityScenario<MainActivity>.activity: MainActivity
    get() {
        var activity: MainActivity? = null
        onActivity { activity = it }
        return activity!!
    }

/** The next activity the app started (a link, mail, the launcher...), or null. */
fun nextStartedIntent(): Intent? = shadowOf(appContext as Application).nextStartedActivity

/** The colour the activity's window shows at ([x], [y]) px (needs GraphicsMode NATIVE). */
fun MainActivity.pixel(x: Int, y: Int): Int {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap.getPixel(x, y)
}

/** A notebook stored on disk through the app's own data manager, with [pages] plain PNG pages. */
fun storedNotebook(name: String, pages: Int = 2, context: Context = appContext): LiveNoteModel {
    val uris = (0 until pages).map { i ->
        val file = File(context.cacheDir, "$name-$i.png")
        val bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.WHITE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file)
    }
    return LiveNoteDataManager(context).createProject(name, uris)
}
