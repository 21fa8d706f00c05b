/*
 * Shared helpers for the Robolectric tests. They point LlmConfig at an LlmProvider, open
 * AiSettingsActivity, and read or answer its views and the latest AlertDialog. Each action ends
 * with QQHost.runUntil { true }, so work queued by the click runs before the test reads the
 * result.
 */
package io.github.brasaza.qai

import android.app.AlertDialog
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tencent.mobileqq.activity.ChatActivity
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.llm.preset.PresetRegistry
import io.github.brasaza.qai.ui.AiSettingsActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.LlmProvider
import standin.QQHost

/**
 * The application of the current Robolectric test.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Points the 自定义接口 preset at the provider stand-in (or at url on it). */
fun useProvider(provider: LlmProvider, url: String = provider.baseUrl) {
    LlmConfig.setSelectedPreset(app, PresetRegistry.CUSTOM)
    LlmConfig.setCustomBaseUrl(app, url)
    LlmConfig.setApiKey(app, PresetRegistry.CUSTOM, "sk-test-key-123456")
    // qai-chat is the model that later assertions expect back from the provider.
    LlmConfig.setModel(app, PresetRegistry.CUSTOM, "qai-chat")
}

/**
 * Creates, starts and resumes a new screen, which shows the stored settings as it is set up.
 */
fun openSettings(): AiSettingsActivity = Robolectric.buildActivity(AiSettingsActivity::class.java).setup().get()

fun AiSettingsActivity.tap(id: Int) {
    findViewById<View>(id).performClick()
    QQHost.runUntil { true }
}

fun AiSettingsActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * Empty when the dialog has no message, so contains checks never meet null.
 */
fun AlertDialog.message(): String = shadowOf(this).message?.toString().orEmpty()

fun AlertDialog.title(): String = shadowOf(this).title?.toString().orEmpty()

fun AlertDialog.items(): List<String> = shadowOf(this).items?.map { it.toString() }.orEmpty()

fun AlertDialog.pick(index: Int) {
    shadowOf(this).clickOnItem(index)
    QQHost.runUntil { true }
}

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    QQHost.runUntil { true }
}

/** Types into the dialog's input boxes in order, then presses its positive button. */
fun AlertDialog.enter(vararg values: String) {
    // zip stops at the shorter side: extra boxes stay as they are, and extra values are dropped.
    edits(window!!.decorView).zip(values).forEach { (edit, value) -> edit.setText(value) }
    press(AlertDialog.BUTTON_POSITIVE)
}

/**
 * Collects EditTexts depth-first in child order, which is the order values are typed in.
 */
private fun edits(view: View): List<EditText> = when (view) {
    is EditText -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
    else -> emptyList()
}

/** Long-presses a message, taps QAI and gives the reply dialog's view. */
fun askQai(chat: ChatActivity, index: Int = chat.components.size - 1): View? {
    // Taps the first menu entry titled QAI. The result is null when no dialog was shown.
    QQHost.tap(QQHost.longPress(chat, index).first { QQHost.title(it) == "QAI" })
    return ShadowDialog.getLatestDialog()?.window?.decorView
}
