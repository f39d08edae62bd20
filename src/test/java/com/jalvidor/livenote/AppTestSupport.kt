package com.jalvidor.livenote

import android.app.Activity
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
    if (privacyAgreed) agreePrivacy()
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

/** Stores the privacy agreement, so the consent sheet stays away. */
fun agreePrivacy() {
    appContext.getSharedPreferences(LiveNotePreference, Context.MODE_PRIVATE).edit().putBoolean(PrivacyPermissionKey, true).commit()
}

/** The intent of the link that opens the notebook [id] in the viewer. */
fun projectIntent(id: String): Intent = Intent(appContext, MainActivity::class.java).setData(Uri.parse("livenote://project?id=$id"))

/** The string [id] of the app's resources, formatted with [args]. */
fun text(id: Int, vararg args: Any): String = appContext.getString(id, *args)

/** Answers the activity the app started for a result (a system picker) as the picker would. */
fun MainActivity.answerPicker(result: Intent) =
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)

/** What the activity's window shows (needs GraphicsMode NATIVE). */
fun Activity.screenshot(): Bitmap {
    val view = window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** The colour the activity's window shows at ([x], [y]) px. */
fun MainActivity.pixel(x: Int, y: Int): Int = screenshot().getPixel(x, y)

/** A [w] x [h] PNG of one [color], written as [name] in [dir]. */
fun png(name: String, w: Int, h: Int, color: Int, dir: File = appContext.cacheDir): Uri {
    val file = File(dir, name)
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** A notebook stored on disk through the app's own data manager, with [pages] plain PNG pages. */
fun storedNotebook(name: String, pages: Int = 2, context: Context = appContext): LiveNoteModel {
    val uris = (0 until pages).map { i -> png("$name-$i.png", 200, 300, android.graphics.Color.WHITE, context.cacheDir) }
    return LiveNoteDataManager(context).createProject(name, uris)
}
