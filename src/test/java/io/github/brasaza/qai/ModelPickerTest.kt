/*
 * Drives the model row of the settings screen through its dialogs: fetching a list from the
 * LlmProvider, caching it and picking a model, a failed fetch, and typing a name by hand. Both
 * tests check that a chosen model is stored only for the selected preset.
 */
package io.github.brasaza.qai

import android.app.AlertDialog.BUTTON_NEUTRAL
import android.app.AlertDialog.BUTTON_POSITIVE
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.llm.preset.PresetRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.LlmProvider
import standin.QQHost

@RunWith(RobolectricTestRunner::class)
class ModelPickerTest {

    @Test
    fun fetchedTextModelsArePickedAndStoredForThePreset() = LlmProvider().use { provider ->
        useProvider(provider)
        val a = openSettings()
        a.tap(R.id.itemModel)
        val empty = latestAlert()
        assertTrue(empty.message().contains("暂无缓存的模型列表"))
        empty.press(BUTTON_POSITIVE)
        // This waits for a dialog other than the first prompt, because that prompt stays the
        // latest dialog until the fetched list arrives.
        assertTrue(QQHost.runUntil { latestAlert() !== empty && latestAlert().items().isNotEmpty() })
        assertEquals(listOf("qai-chat", "qai-chat-mini"), latestAlert().items())
        assertEquals(listOf("qai-chat", "qai-chat-mini"), LlmConfig.getCachedModels(app, PresetRegistry.CUSTOM))

        latestAlert().pick(1)
        assertEquals("qai-chat-mini", LlmConfig.getModel(app, PresetRegistry.CUSTOM))
        assertEquals("qai-chat-mini", a.text(R.id.tvModelValue))
        // DEEPSEEK keeps its own model, so picking a model for CUSTOM wrote nothing across
        // presets.
        assertEquals("deepseek-chat", LlmConfig.getModel(app, PresetRegistry.DEEPSEEK))
    }

    @Test
    fun aFailedFetchIsShownAndABlankTypedNameRefused() {
        // There is no useProvider call here, so DEEPSEEK is the selected preset and has no key,
        // and the fetch ends in the error dialog below.
        val a = openSettings()
        a.tap(R.id.itemModel)
        latestAlert().press(BUTTON_POSITIVE)
        assertTrue(QQHost.runUntil { latestAlert().title() == "获取模型列表失败" })
        assertTrue(latestAlert().message().contains("API Key 未设置"))

        a.tap(R.id.itemModel)
        // The neutral button opens a typed-name dialog. A name of only spaces is refused with a
        // toast, and the shown model stays as it was.
        latestAlert().press(BUTTON_NEUTRAL)
        latestAlert().enter("   ")
        assertEquals("模型名称不能为空", ShadowToast.getTextOfLatestToast())
        assertEquals("deepseek-chat", a.text(R.id.tvModelValue))

        a.tap(R.id.itemModel)
        latestAlert().press(BUTTON_NEUTRAL)
        latestAlert().enter("deepseek-reasoner")
        assertEquals("deepseek-reasoner", LlmConfig.getModel(app, PresetRegistry.DEEPSEEK))
        assertEquals("deepseek-reasoner", a.text(R.id.tvModelValue))
    }
}
