/*
 * Hosts the whole Compose UI: it applies the LocaleManager locale to its base context, stores the
 * application context and itself in static fields, and shows App themed with the view model's
 * background color. Intents at launch and later ones through onNewIntent both go through
 * handleIntent, which writes a project id into state that App observes.
 */
package com.jalvidor.livenote

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalvidor.livenote.common.InAppPurchase.BillingDataSource
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.locale.LocaleManager
import com.jalvidor.livenote.ui.theme.LiveNoteComposeTheme

class MainActivity : AppCompatActivity() {
    /**
     * These process-wide references are set only in onCreate; being lateinit, reading them before
     * the first onCreate throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var appContext: Context
        lateinit var activity: MainActivity
    }

    var billingDataSource: BillingDataSource? = null

    /**
     * Project id of the last intent with host "project"; App opens it in the viewer.
     */
    private val intentProjectId = mutableStateOf<String?>(null)

    /**
     * LocaleManager.init gets the unwrapped context first, then the wrapped one becomes this
     * activity's base, so resources loaded from then on resolve through it.
     */
    override fun attachBaseContext(newBase: Context) {
        LocaleManager.init(newBase)
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = applicationContext
        activity = this
        setContent {
            // The factory runs only when no view model exists yet. The view model outlives the
            // activity, so it is given the application context.
            val viewModel: LiveNoteViewModel = viewModel(
                factory = object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T {
                        return LiveNoteViewModel(applicationContext) as T
                    }
                }
            )
            // collectAsState recomposes the theme each time the view model emits a new background
            // color.
            val backgroundColor by viewModel.backgroundColor.collectAsState()
            LiveNoteComposeTheme(
                backgroundOverride = backgroundColor
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    App(viewModel = viewModel, intentProjectId = intentProjectId)
                }
            }
        }

        billingDataSource = null
        restorePurchaseIfNeeded()
        // The intent that started the activity is read here; intents delivered to an already
        // running instance arrive through onNewIntent instead.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * For a URI with host project and query id=42, the state becomes "42"; with that host but no
     * id parameter it becomes null; other hosts or an intent without data leave it unchanged.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.data?.let { uri ->
            if (uri.host == "project") {
                intentProjectId.value = uri.getQueryParameter("id")
            }
        }
    }

    fun restorePurchaseIfNeeded() {
    }
}
