package com.jalvidor.livenote

import android.content.ContentProvider
import android.content.pm.PackageManager
import keystore.InMemoryAndroidKeyStore
import server.AppServerStub

/**
 * The Application that tests and the start run under (robolectric.properties). Robolectric 4.18.1 does
 * not install the manifest's providers before Application.onCreate, so androidx.startup (WorkManager,
 * ProcessLifecycleOwner) would never run: install them as ActivityThread would. It also installs the
 * host's keystore stand-in that EncryptedSharedPreferences needs, and points the app at the stand-in
 * for its own server (started once per run on a free loopback port) before anything can reach it.
 */
open class TestLiveNoteApplication : LiveNoteApplication() {
    companion object {
        val appServer: AppServerStub by lazy { AppServerStub(37.0, 58.0, false, null).also { it.start(0) } }
    }

    override fun onCreate() {
        InMemoryAndroidKeyStore.install()
        System.setProperty("livenote.server.url", appServer.baseUrl())
        val pkg = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        pkg.providers?.forEach { info ->
            (Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, info)
        }
        super.onCreate()
    }
}
