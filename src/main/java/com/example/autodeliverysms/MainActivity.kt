/*
 * Settings screen for the auto-sender: it shows permission, accessibility and auto-send status,
 * edits, searches, deletes and selects message presets, sends a test SMS and clears the sent
 * history. editingPresetId ties the editor fields to a stored preset, and shownPresets mirrors the
 * list rows so a tapped position maps back to its preset. Each preset change ends in
 * refreshPresets to keep both in step with Prefs.
 */
package com.example.autodeliverysms

import android.Manifest
import android.app.Activity
import android.content.*
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.text.*
import android.util.Log
import android.view.View
import android.widget.*

class MainActivity : Activity() {
  // Null means the editor holds a new preset. The save handler then stores the id Prefs returns,
  // so saving again updates that preset.
  private var editingPresetId: Long? = null
  // Must stay aligned with the adapter, since item clicks index into it by position.
  private var shownPresets = emptyList<Prefs.MessagePreset>()
  private val editSearch by lazy { findViewById<EditText>(R.id.editSearch) }
  private val listPresets by lazy { findViewById<ListView>(R.id.listPresets) }
  private val editPresetTitle by lazy { findViewById<EditText>(R.id.editPresetTitle) }
  private val editMessageTemplate by lazy { findViewById<EditText>(R.id.editMessageTemplate) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    val switchAutoSend = findViewById<Switch>(R.id.switchAutoSend)
    switchAutoSend.isChecked = Prefs.isAutoSendEnabled(this)
    onClick(R.id.btnRequestSms) { requestPermissions(arrayOf(Manifest.permission.SEND_SMS), 1) }
    onClick(R.id.btnOpenAccessibility) { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
    onClick(R.id.btnSave) {
      Prefs.setAutoSendEnabled(this, switchAutoSend.isChecked)
      refreshStatus()
    }
    onClick(R.id.btnNewPreset) { loadPreset(null) }
    onClick(R.id.btnSavePreset) {
      val title = editPresetTitle.text.toString()
      val content = editMessageTemplate.text.toString()
      if (title.isBlank() || content.isBlank()) return@onClick toast("제목과 내용을 입력하세요.")
      editingPresetId = Prefs.saveOrUpdateMessagePreset(this, editingPresetId, title, content).id
      refreshPresets()
    }
    onClick(R.id.btnDeletePreset) {
      val id = editingPresetId ?: return@onClick toast("문구를 먼저 선택하세요.")
      // Prefs returns false for the last remaining preset, and only a real delete resets the
      // editor.
      if (!Prefs.deleteMessagePreset(this, id)) return@onClick toast("마지막 문구는 삭제할 수 없습니다.")
      loadPreset(null)
      refreshPresets()
    }
    onClick(R.id.btnUseSelectedPreset) {
      // Selects the preset loaded in the editor, not a highlighted list row.
      Prefs.setSelectedPresetId(this, editingPresetId ?: return@onClick toast("문구를 먼저 선택하세요."))
      refreshPresets()
    }
    onClick(R.id.btnSendTest) {
      // Sends the selected template unfilled, so placeholders go out as written.
      val result = SmsHelper.sendSms(this, findViewById<EditText>(R.id.editTestPhone).text.toString(), Prefs.getMessageTemplate(this))
      toast(result.fold({ "테스트 문자를 보냈습니다." }, { "전송 실패: ${it.message}" }))
    }
    onClick(R.id.btnClearHistory) { Prefs.clearSentHistory(this) }
    listPresets.setOnItemClickListener { _, _, position, _ -> loadPreset(shownPresets[position]) }
    editSearch.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) = refreshPresets()
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    refreshPresets()
    // The check does blocking network I/O, which Android forbids on the main thread; failures are
    // only logged.
    Thread {
      AppUpdater.checkForUpdate(applicationContext).onFailure { Log.w("MainActivity", it) }
    }.start()
  }

  override fun onResume() {
    super.onResume()
    refreshStatus()
  }

  private fun refreshStatus() {
    val sms = checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
    val service = ComponentName(this, DeliveryAccessibilityService::class.java)
    // The setting is a colon-separated list of flattened component names. Comparing ComponentNames
    // also matches the short ".Class" form, and an unset value counts as off.
    val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
      ?.split(':')?.any { ComponentName.unflattenFromString(it) == service } == true
    findViewById<TextView>(R.id.txtStatus).text = "SMS 권한: ${if (sms) "허용" else "없음"}\n" +
      "접근성 서비스: ${if (enabled) "켜짐" else "꺼짐"}\n" +
      "자동 발송: ${if (Prefs.isAutoSendEnabled(this)) "켜짐" else "꺼짐"}"
  }

  private fun refreshPresets() {
    shownPresets = Prefs.searchMessagePresets(this, editSearch.text.toString())
    listPresets.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, shownPresets.map { it.title })
    findViewById<TextView>(R.id.txtCurrentPreset).text = "현재 문구: ${Prefs.getSelectedPreset(this)?.title}"
  }

  // Passing null empties both fields and the id, putting the editor in new-preset mode.
  private fun loadPreset(preset: Prefs.MessagePreset?) {
    editingPresetId = preset?.id
    editPresetTitle.setText(preset?.title)
    editMessageTemplate.setText(preset?.content)
  }

  // Handlers are lambdas, so they leave early with return@onClick.
  private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

  private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
