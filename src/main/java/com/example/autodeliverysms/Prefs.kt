/*
 * Keeps app settings in one private SharedPreferences file: an auto-send switch, a set of
 * already-sent keys, and message presets stored as one JSON array string, with the selected preset
 * id kept separately. Reading presets through getMessagePresets also repairs the stored state. It
 * seeds a default preset when none are stored, and it reselects the first preset when the stored
 * id matches none. Save, search, delete and template lookup all read through that method, so they
 * see at least one preset.
 */
package com.example.autodeliverysms

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
  private const val PREF_NAME = "auto_delivery_sms_prefs"
  private const val KEY_AUTO_SEND_ENABLED = "auto_send_enabled"
  private const val KEY_SENT_KEYS = "sent_keys"
  private const val KEY_MESSAGE_PRESETS = "message_presets"
  private const val KEY_SELECTED_PRESET_ID = "selected_preset_id"
  /**
   * getTargetPackage returns this constant regardless of the context or any stored value.
   */
  private const val FIXED_TARGET_PACKAGE = "com.ldcc.lemp.smapp"

  data class MessagePreset(
    val id: Long,
    val title: String,
    val content: String
  )

  private fun sp(context: Context): SharedPreferences {
    return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
  }

  fun getTargetPackage(context: Context): String {
    return FIXED_TARGET_PACKAGE
  }

  fun getMessageTemplate(context: Context): String {
    // Falls back to the built-in template when no preset matches the selected id.
    return getSelectedPreset(context)?.content ?: defaultMessageContent()
  }

  private fun defaultMessageContent(): String {
    return "안녕하세요 {보내는사람}님, 집하 관련 안내입니다. 송장번호: {송장번호}"
  }

  private fun createDefaultPreset(): MessagePreset {
    return MessagePreset(
      id = System.currentTimeMillis(),
      title = "기본 문구",
      content = defaultMessageContent()
    )
  }

  private fun writePresets(context: Context, presets: List<MessagePreset>) {
    val array = JSONArray()
    presets.forEach { preset ->
      array.put(
        JSONObject().apply {
          put("id", preset.id)
          put("title", preset.title)
          put("content", preset.content)
        }
      )
    }
    // apply() persists asynchronously but updates the in-memory preferences at once, so reads that
    // follow see the new list.
    sp(context).edit().putString(KEY_MESSAGE_PRESETS, array.toString()).apply()
  }

  private fun readPresets(context: Context): MutableList<MessagePreset> {
    // No stored string yields an empty list, which getMessagePresets takes as the cue to seed a
    // default.
    val raw = sp(context).getString(KEY_MESSAGE_PRESETS, null) ?: return mutableListOf()
    return try {
      val array = JSONArray(raw)
      buildList {
        for (index in 0 until array.length()) {
          val item = array.getJSONObject(index)
          add(
            MessagePreset(
              id = item.optLong("id"),
              title = item.optString("title"),
              content = item.optString("content")
            )
          )
        }
      }.toMutableList()
    } catch (_: Exception) {
      // Any parse failure drops the whole stored list, so the next getMessagePresets call
      // overwrites it with a single default preset.
      mutableListOf()
    }
  }

  fun getMessagePresets(context: Context): List<MessagePreset> {
    val presets = readPresets(context)
    if (presets.isEmpty()) {
      val defaultPreset = createDefaultPreset()
      val initial = mutableListOf(defaultPreset)
      writePresets(context, initial)
      setSelectedPresetId(context, defaultPreset.id)
      return initial
    }

    val selectedId = getSelectedPresetId(context)
    // -1 is the "never set" default returned by getSelectedPresetId.
    if (selectedId == -1L || presets.none { it.id == selectedId }) {
      setSelectedPresetId(context, presets.first().id)
    }
    return presets
  }

  fun searchMessagePresets(context: Context, query: String): List<MessagePreset> {
    val normalized = query.trim()
    val all = getMessagePresets(context)
    // A query that is blank after trimming returns every preset; otherwise matching ignores case
    // and checks both title and content.
    if (normalized.isBlank()) return all
    return all.filter {
      it.title.contains(normalized, ignoreCase = true) || it.content.contains(normalized, ignoreCase = true)
    }
  }

  fun saveOrUpdateMessagePreset(
    context: Context,
    presetId: Long?,
    title: String,
    content: String
  ): MessagePreset {
    val presets = getMessagePresets(context).toMutableList()
    val saved = if (presetId == null) {
      MessagePreset(
        id = System.currentTimeMillis(),
        title = title,
        content = content
      ).also { presets.add(it) }
    } else {
      // An id that is not found is not an error: for example, presetId 5 absent from the list
      // appends a new preset with a fresh timestamp id.
      val index = presets.indexOfFirst { it.id == presetId }
      if (index >= 0) {
        MessagePreset(id = presetId, title = title, content = content).also { presets[index] = it }
      } else {
        MessagePreset(
          id = System.currentTimeMillis(),
          title = title,
          content = content
        ).also { presets.add(it) }
      }
    }
    writePresets(context, presets)
    return saved
  }

  fun deleteMessagePreset(context: Context, presetId: Long): Boolean {
    val presets = getMessagePresets(context).toMutableList()
    // Deleting the only remaining preset is refused, so a selection target always exists.
    if (presets.size <= 1) return false
    val removed = presets.removeAll { it.id == presetId }
    if (!removed) return false
    writePresets(context, presets)
    // When the deleted preset was the selected one, selection moves to the first remaining preset.
    if (getSelectedPresetId(context) == presetId) {
      setSelectedPresetId(context, presets.first().id)
    }
    return true
  }

  fun setSelectedPresetId(context: Context, presetId: Long) {
    sp(context).edit().putLong(KEY_SELECTED_PRESET_ID, presetId).apply()
  }

  fun getSelectedPresetId(context: Context): Long {
    return sp(context).getLong(KEY_SELECTED_PRESET_ID, -1L)
  }

  fun getSelectedPreset(context: Context): MessagePreset? {
    val selectedId = getSelectedPresetId(context)
    return getMessagePresets(context).firstOrNull { it.id == selectedId }
  }

  fun isAutoSendEnabled(context: Context): Boolean {
    // Auto-send counts as enabled until it is explicitly set.
    return sp(context).getBoolean(KEY_AUTO_SEND_ENABLED, true)
  }

  fun setAutoSendEnabled(context: Context, enabled: Boolean) {
    sp(context).edit().putBoolean(KEY_AUTO_SEND_ENABLED, enabled).apply()
  }

  fun wasSent(context: Context, key: String): Boolean {
    val set = sp(context).getStringSet(KEY_SENT_KEYS, emptySet()) ?: emptySet()
    return set.contains(key)
  }

  fun markSent(context: Context, key: String) {
    // The set returned by getStringSet must not be modified in place, so it is copied before
    // adding.
    val set = sp(context).getStringSet(KEY_SENT_KEYS, emptySet())?.toMutableSet() ?: mutableSetOf()
    // Start the history over once it grows past 300 keys
    if (set.size > 300) set.clear()
    // For example, with 301 stored keys the set is emptied and then receives the new key, leaving
    // 1.
    set.add(key)
    sp(context).edit().putStringSet(KEY_SENT_KEYS, set).apply()
  }

  fun clearSentHistory(context: Context) {
    sp(context).edit().remove(KEY_SENT_KEYS).apply()
  }
}
