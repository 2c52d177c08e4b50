/*
 * Robolectric tests press the activity's buttons, feed fake screens to the accessibility service
 * and run the updater against a local HTTP server. They check results through shadows, toasts and
 * Prefs. phoneCanSendSms enables telephony features and registers an isms binder so SMS sends
 * reach the shadow SmsManager, and tests that expect a message call it first.
 */
package com.example.autodeliverysms

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller.*
import android.content.pm.PackageManager.*
import android.os.*
import android.provider.Settings
import android.telephony.SmsManager
import android.view.accessibility.*
import android.widget.*
import com.android.internal.telephony.ISms
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.*

val app get() = RuntimeEnvironment.getApplication()
val sms get() = shadowOf(SmsManager.getDefault())
fun toast() = ShadowToast.getTextOfLatestToast()
/**
 * Reads as "number: text", or null when nothing was sent since the last clear.
 */
fun lastSms() = sms.lastSentTextMessageParams?.run { "$destinationAddress: $text" }

fun phoneCanSendSms() {
  shadowOf(app.packageManager).setSystemFeature(FEATURE_TELEPHONY, true)
  shadowOf(app.packageManager).setSystemFeature(FEATURE_TELEPHONY_MESSAGING, true)
  ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
    override fun asBinder() = Binder()
  })
  // Resets lastSms so each check sees only sends made after this call.
  sms.clearLastSentTextMessageParams()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val list get() = activity.findViewById<ListView>(R.id.listPresets)
  private fun click(id: Int) = activity.findViewById<Button>(id).performClick()
  private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
  private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
  private fun titles() = List(list.count) { list.getItemAtPosition(it) }

  @Test
  fun presetsAreSavedSearchedUsedAndDeleted() {
    click(R.id.btnSavePreset)
    assertEquals("제목과 내용을 입력하세요.", toast())
    type(R.id.editPresetTitle, "반품")
    type(R.id.editMessageTemplate, "반품")
    click(R.id.btnSavePreset)
    type(R.id.editMessageTemplate, "반품 {송장번호}")
    // The kept id makes this second save update the first preset, so only one title matches below.
    click(R.id.btnSavePreset)
    // This text occurs only in the content, so the search covers content as well as titles.
    type(R.id.editSearch, "품 {송")
    assertEquals(listOf("반품"), titles())
    // Empties the editor, so the row click below is what sets the edited preset.
    click(R.id.btnNewPreset)
    list.performItemClick(null, 0, 0)
    click(R.id.btnUseSelectedPreset)
    assertEquals("현재 문구: 반품", text(R.id.txtCurrentPreset))
    assertEquals("반품 {송장번호}", Prefs.getMessageTemplate(app))
    click(R.id.btnDeletePreset)
    type(R.id.editSearch, "")
    // With the chosen preset deleted, the built-in default is reported as current.
    assertEquals("현재 문구: 기본 문구", text(R.id.txtCurrentPreset))
    list.performItemClick(null, 0, 0)
    // One preset remains, so deletion is refused and the list keeps it.
    click(R.id.btnDeletePreset)
    assertEquals("마지막 문구는 삭제할 수 없습니다.", toast())
    assertEquals(listOf("기본 문구"), titles())
  }

  @Test
  fun testSmsGoesToTheNormalisedNumber() {
    phoneCanSendSms()
    type(R.id.editTestPhone, "010-1234-5678")
    click(R.id.btnSendTest)
    // Hyphens are stripped from the number before sending.
    assertEquals("01012345678: " + Prefs.getMessageTemplate(app), lastSms())
    type(R.id.editTestPhone, "")
    click(R.id.btnSendTest)
    assertEquals("전송 실패: 전화번호가 비어 있습니다.", toast())
  }

  @Test
  fun settingsHistoryAndSystemButtons() {
    activity.findViewById<Switch>(R.id.switchAutoSend).isChecked = false
    click(R.id.btnSave)
    // Robolectric grants no SMS permission and enables no accessibility service, so all three read
    // off.
    assertEquals("SMS 권한: 없음\n접근성 서비스: 꺼짐\n자동 발송: 꺼짐", text(R.id.txtStatus))
    Prefs.markSent(app, "1")
    click(R.id.btnClearHistory)
    assertFalse(Prefs.wasSent(app, "1"))
    click(R.id.btnOpenAccessibility)
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    click(R.id.btnRequestSms)
    assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
  }
}

@RunWith(RobolectricTestRunner::class)
class DeliveryAccessibilityServiceTest {
  private val service = Robolectric.setupService(DeliveryAccessibilityService::class.java)

  private fun screen(packageName: String, vararg texts: String) {
    val root = AccessibilityNodeInfo.obtain()
    // Each text is its own child node, so a label and its value arrive as separate lines.
    texts.forEach { text -> shadowOf(root).addChild(AccessibilityNodeInfo.obtain().also { it.text = text }) }
    val event = AccessibilityEvent.obtain()
    event.packageName = packageName
    Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(root)
    service.onAccessibilityEvent(event)
  }

  /**
   * The phone number is embedded in other text, and the name sits in the node after its label.
   */
  private fun pickup() = screen("com.ldcc.lemp.smapp", "보내는사람", "홍길동", "연락처 010-1234-5678", "송장번호: 6123-4567")

  @Test
  fun pickupScreenSendsOneSmsPerParcel() {
    phoneCanSendSms()
    pickup()
    assertEquals("01012345678: 안녕하세요 홍길동님, 집하 관련 안내입니다. 송장번호: 6123-4567", lastSms())
    sms.clearLastSentTextMessageParams()
    // That tracking number is already marked, so repeating the screen sends nothing.
    pickup()
    assertNull(lastSms())
  }

  @Test
  fun nothingIsSentOrMarkedWithoutAllFacts() {
    // Before phoneCanSendSms the send fails, so the tracking number stays unmarked.
    pickup()
    assertFalse(Prefs.wasSent(app, "6123-4567"))
    phoneCanSendSms()
    // Wrong package, then no digits after the tracking label, then auto-send off: none of these
    // may send.
    screen("com.other", "보내는사람 김", "01012345678", "송장번호 1")
    screen("com.ldcc.lemp.smapp", "보내는사람 김", "01012345678", "송장번호 없음")
    Prefs.setAutoSendEnabled(app, false)
    pickup()
    assertNull(lastSms())
  }

  @Test
  fun sentHistoryStartsOverPast300Keys() {
    repeat(301) { Prefs.markSent(app, "$it") }
    assertTrue(Prefs.wasSent(app, "0"))
    // After 301 keys "0" is still kept. This next markSent starts the history over, forgetting "0"
    // but keeping "new".
    Prefs.markSent(app, "new")
    assertFalse(Prefs.wasSent(app, "0"))
    assertTrue(Prefs.wasSent(app, "new"))
  }

  @Test
  fun longMessagesGoInParts() {
    phoneCanSendSms()
    // 100 Korean characters exceed the 70-character limit of one UCS-2 SMS, so the text goes as
    // two parts.
    assertTrue(SmsHelper.sendSms(app, "010", "가".repeat(100)).isSuccess)
    assertEquals(2, sms.lastSentMultipartTextMessageParams.parts.size)
    // Sending must also succeed on SDK 32 without the messaging feature.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
    shadowOf(app.packageManager).setSystemFeature(FEATURE_TELEPHONY_MESSAGING, false)
    assertTrue(SmsHelper.sendSms(app, "010", "가").isSuccess)
  }
}

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
  private fun status(code: Int) = Intent().putExtra(EXTRA_STATUS, code)

  @Test
  fun newerVersionIsInstalledThroughTheReceiverAndTheSameIsNot() {
    var versionCode = 4
    var apkDownloads = 0
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    // Port 0 picks a free port. "/app.apk" returns a counted APK body, and any other path returns
    // the version JSON.
    server.createContext("/") {
      val body = if (it.requestURI.path == "/app.apk") "apk ${++apkDownloads}"
        else """{"versionCode": $versionCode, "apkUrl": "$url/app.apk"}"""
      it.sendResponseHeaders(200, 0)
      it.responseBody.use { out -> out.write(body.toByteArray()) }
    }
    server.start()
    assertTrue(AppUpdater.checkForUpdate(app, "$url/v.json").getOrThrow())
    val sessionId = app.packageManager.packageInstaller.allSessions.single().sessionId
    // Same request code and intent as the updater's commit, so this matches its PendingIntent, and
    // sends reach the receiver as installer results would.
    val installer = PendingIntent.getBroadcast(app, sessionId, Intent(app, PackageInstallerStatusReceiver::class.java), PendingIntent.FLAG_MUTABLE)
    installer.send(app, 0, status(STATUS_SUCCESS))
    ShadowLooper.idleMainLooper()
    assertEquals("업데이트 설치가 완료되었습니다.", toast())
    // The receiver must start the confirmation intent for pending user action and toast the
    // failure message.
    installer.send(app, 0, status(STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
    installer.send(app, 0, status(STATUS_FAILURE).putExtra(EXTRA_STATUS_MESSAGE, "공간 부족"))
    ShadowLooper.idleMainLooper()
    assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
    assertEquals("공간 부족", toast())
    versionCode = BuildConfig.VERSION_CODE
    assertFalse(AppUpdater.checkForUpdate(app, "$url/v.json").getOrThrow())
    // The equal version was rejected before any second download.
    assertEquals(1, apkDownloads)
    server.stop(0)
  }
}
