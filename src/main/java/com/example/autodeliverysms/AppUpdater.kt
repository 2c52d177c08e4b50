/*
 * Downloads a JSON descriptor and, only when its versionCode is above the running build's, streams
 * the named APK into a new PackageInstaller session and commits it, returning true. The install
 * result arrives later at PackageInstallerStatusReceiver.
 */
package com.example.autodeliverysms

import android.app.PendingIntent
import android.content.*
import android.content.pm.PackageInstaller
import org.json.JSONObject
import java.net.URL

object AppUpdater {
  fun checkForUpdate(context: Context, jsonUrl: String = BuildConfig.UPDATE_JSON_URL): Result<Boolean> = runCatching {
    val info = JSONObject(URL(jsonUrl).readText())
    if (info.getInt("versionCode") <= BuildConfig.VERSION_CODE) return@runCatching false
    val installer = context.packageManager.packageInstaller
    val sessionId = installer.createSession(
      PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    )
    installer.openSession(sessionId).use { session ->
      URL(info.getString("apkUrl")).openStream().use { input ->
        session.openWrite("update.apk", 0, -1).use { input.copyTo(it) }
      }
      val intent = Intent(context, PackageInstallerStatusReceiver::class.java)
      // The session id doubles as the request code, and FLAG_MUTABLE lets the installer add its
      // status extras to the broadcast.
      session.commit(PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_MUTABLE).intentSender)
    }
    true
  }
}
