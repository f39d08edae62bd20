package com.jalvidor.livenote

import android.content.ContentProvider
import android.content.pm.PackageManager
import keystore.InMemoryAndroidKeyStore

/**
 * The Application that tests and the start run under (robolectric.properties). Robolectric 4.18.1 does
 * not install the manifest's providers before Application.onCreate, so androidx.startup (WorkManager,
 * ProcessLifecycleOwner) would never run: install them as ActivityThread would. It also installs the
 * host's keystore stand-in that EncryptedSharedPreferences needs.
 */
class TestLiveNoteApplication : LiveNoteApplication() {
    override fun onCreate() {
        InMemoryAndroidKeyStore.install()
        val pkg = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        pkg.providers?.forEach { info ->
            (Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, info)
        }
        super.onCreate()
    }
}
