/*
 * Watches the configured app's screens while auto-send is on and joins all visible text. It texts
 * the filled template to the phone number found there, once per tracking number.
 */
package com.example.autodeliverysms

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.*

class DeliveryAccessibilityService : AccessibilityService() {
  override fun onAccessibilityEvent(event: AccessibilityEvent) {
    if (event.packageName?.toString() != Prefs.getTargetPackage(this) || !Prefs.isAutoSendEnabled(this)) return
    val screen = texts(rootInActiveWindow ?: event.source).joinToString("\n")
    // \s* also crosses the newline between nodes, so a node "보내는사람" followed by a node "홍길동"
    // yields the name "홍길동".
    val name = Regex("보내는사람\\s*:?\\s*([^\\n]+)").find(screen)?.groupValues?.get(1)?.trim() ?: return
    val trackingNumber = Regex("송장번호\\s*:?\\s*(\\d[\\d-]*)").find(screen)?.groupValues?.get(1) ?: return
    val phone = Regex("(?<!\\d)01\\d-?\\d{3,4}-?\\d{4}(?!\\d)").find(screen)?.value ?: return
    if (Prefs.wasSent(this, trackingNumber)) return
    val message = Prefs.getMessageTemplate(this)
      .replace("{보내는사람}", name)
      .replace("{송장번호}", trackingNumber)
    // The number is marked only on success, so a failed send is tried again on a later event for
    // the same screen.
    SmsHelper.sendSms(this, phone, message).onSuccess { Prefs.markSent(this, trackingNumber) }
  }

  private fun texts(node: AccessibilityNodeInfo?): List<String> = if (node == null) emptyList() else
    listOfNotNull(node.text?.toString()?.takeIf { it.isNotBlank() }) + (0 until node.childCount).flatMap { texts(node.getChild(it)) }

  override fun onInterrupt() {}
}
