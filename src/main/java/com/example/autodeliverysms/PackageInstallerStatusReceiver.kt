/*
 * Handles result broadcasts from a PackageInstaller session. Success shows a completion toast. A
 * pending user action launches the system confirmation screen carried in the extras. Any other
 * status shows the installer's message, or a fallback text.
 */
package com.example.autodeliverysms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

class PackageInstallerStatusReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing status extra defaults to STATUS_FAILURE, so it lands in the else branch.
    when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
      PackageInstaller.STATUS_SUCCESS -> {
        Toast.makeText(context, "업데이트 설치가 완료되었습니다.", Toast.LENGTH_LONG).show()
      }
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        val confirmIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            }
        // The receiver's context is not an activity, so NEW_TASK is required to start the
        // confirmation screen from it.
        confirmIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (confirmIntent != null) {
          Toast.makeText(context, "설치 확인 화면을 엽니다.", Toast.LENGTH_SHORT).show()
          context.startActivity(confirmIntent)
        } else {
          Toast.makeText(context, "설치 확인 화면을 열지 못했습니다.", Toast.LENGTH_LONG).show()
        }
      }
      else -> {
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "업데이트 설치 실패"
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
      }
    }
  }
}
