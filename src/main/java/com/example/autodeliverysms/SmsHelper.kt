/*
 * Sends a text message through the platform SmsManager. It first checks that the device supports
 * messaging and reduces the number to digits. Failures come back as Result values instead of being
 * thrown.
 */
package com.example.autodeliverysms

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager

object SmsHelper {
  fun normalizePhone(raw: String): String {
    // Only digits are kept, so "+82 10-1234" becomes "82101234" and a leading plus is lost.
    return raw.replace(Regex("[^0-9]"), "")
  }

  fun sendSms(context: Context, rawPhone: String, message: String): Result<Unit> {
    return try {
      val hasTelephonyFeature = context.packageManager.hasSystemFeature(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) PackageManager.FEATURE_TELEPHONY_MESSAGING else PackageManager.FEATURE_TELEPHONY
      )
      if (!hasTelephonyFeature) {
        return Result.failure(IllegalStateException("이 기기는 SMS 기능이 없습니다."))
      }
      val phone = normalizePhone(rawPhone)
      if (phone.isBlank()) return Result.failure(IllegalArgumentException("전화번호가 비어 있습니다."))
      val smsManager = SmsManager.getDefault()
      // Text longer than one SMS is split into parts, which go out as a multipart send.
      val parts = smsManager.divideMessage(message)
      if (parts.size > 1) {
        // Sent and delivery intents are null, so success here only means the send was handed to
        // the system.
        smsManager.sendMultipartTextMessage(phone, null, parts, null, null)
      } else {
        smsManager.sendTextMessage(phone, null, message, null, null)
      }
      Result.success(Unit)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }
}
