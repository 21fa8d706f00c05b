/*
 * Drives AiSettingsActivity row by row against LlmConfig. Each test stores values or taps a row,
 * answers the dialog that opens using the TestSupport helpers, then checks both the stored value
 * and the text the row shows. The tests cover the view binding, presets with their URL, key and
 * model, reasoning effort, roles, the temperature and context sliders, switch rows, compression
 * settings, the session memory manager and the vision rows. Tests that reach the network first
 * point the CUSTOM preset at an LlmProvider.
 */
package io.github.brasaza.qai

import android.app.AlertDialog.BUTTON_NEUTRAL
import android.app.AlertDialog.BUTTON_POSITIVE
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import io.github.brasaza.qai.databinding.ActivityAiSettingsBinding
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.llm.memory.MemoryTurn
import io.github.brasaza.qai.llm.memory.SessionMemoryManager
import io.github.brasaza.qai.llm.model.Role
import io.github.brasaza.qai.llm.preset.PresetRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.LlmProvider
import standin.QQHost

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @Test
    fun bindingBindsTheSettingsLayoutAndReportsAMissingView() {
        val binding = ActivityAiSettingsBinding.inflate(LayoutInflater.from(app))
        assertEquals(R.id.rootLayout, binding.root.id)
        // Reads every public field of the binding, root included, as a View, then counts the
        // distinct ones.
        val views = ActivityAiSettingsBinding::class.java.fields.map { it.get(binding) as View }
        assertEquals(129, views.toSet().size)
        assertTrue(binding.contentLayout.indexOfChild(binding.cardVision) >= 0)

        binding.contentLayout.removeView(binding.cardVision)
        // bind looks every view up again. With cardVision removed it throws, and the message ends
        // with the missing view's id.
        val error = assertThrows(NullPointerException::class.java) { ActivityAiSettingsBinding.bind(binding.root) }
        assertTrue(error.message!!.endsWith("id/cardVision"))
    }

    @Test
    fun screenShowsEveryStoredValue() {
        LlmConfig.setSelectedPreset(app, PresetRegistry.CUSTOM)
        LlmConfig.setCustomBaseUrl(app, "https://llm.example.test/v1/")
        LlmConfig.setApiKey(app, PresetRegistry.CUSTOM, "sk-abcdef123456wxyz")
        LlmConfig.setModel(app, PresetRegistry.CUSTOM, "my-model")
        LlmConfig.setReasoningEffort(app, LlmConfig.REASONING_HIGH)
        LlmConfig.saveCustomRole(app, Role("r1", "毒舌损友", "说话带刺"))
        LlmConfig.setSelectedRoleId(app, "r1")
        LlmConfig.setTemperature(app, 1.2f)
        LlmConfig.setContextCount(app, 8)
        LlmConfig.setExcludeImage(app, true)
        LlmConfig.setQuoteOnSend(app, true)
        LlmConfig.setSessionMemoryEnabled(app, true)
        LlmConfig.setContextCompressThreshold(app, 6000)
        LlmConfig.setContextCompressKeepTurns(app, 3)
        LlmConfig.setVisionCaptionEnabled(app, true)
        LlmConfig.setVisionBaseUrl(app, "https://vision.example.test/v1")
        LlmConfig.setVisionApiKey(app, "vk-1234567890")
        LlmConfig.setVisionModel(app, "vision-x")

        val a = openSettings()
        assertEquals(
            listOf(
                "自定义接口", "https://llm.example.test/v1", "sk-a••••••••wxyz", "my-model", "高", "毒舌损友", "1.2",
                "8 条", "6000 字符", "3 轮", "https://vision.example.test/v1", "vk-1••••••••7890", "vision-x"
            ),
            listOf(
                R.id.tvProviderValue, R.id.tvBaseUrlValue, R.id.tvApiKeyValue, R.id.tvModelValue, R.id.tvReasoningValue,
                R.id.tvRoleValue, R.id.tvTempValue, R.id.tvContextCountValue, R.id.tvCompressThresholdValue,
                R.id.tvCompressKeepTurnsValue, R.id.tvVisionBaseUrlValue, R.id.tvVisionApiKeyValue, R.id.tvVisionModelValue
            ).map { a.text(it) }
        )
        val checked = listOf(
            R.id.switchExcludeImage, R.id.switchExcludeEmoji, R.id.switchQuoteOnSend, R.id.switchMultiChoice,
            R.id.switchSessionMemory, R.id.switchContextCompress, R.id.switchVisionCaption
        ).map { a.findViewById<Switch>(it).isChecked }
        // Only the options set above are on. Compression stays off even though its threshold and
        // kept turns were stored and are shown.
        assertEquals(listOf(true, false, true, false, true, false, true), checked)
        // The slider holds the temperature times ten, so 1.2 gives 12.
        assertEquals(12, a.findViewById<SeekBar>(R.id.sbTemp).progress)
        assertEquals(Color.parseColor("#F5F6F8"), (a.findViewById<View>(R.id.rootLayout).background as ColorDrawable).color)
    }

    @Test
    @Config(qualifiers = "night")
    fun nightModeUsesDarkColours() {
        val a = openSettings()
        assertEquals(Color.parseColor("#191919"), (a.findViewById<View>(R.id.rootLayout).background as ColorDrawable).color)
    }

    @Test
    fun pickingAPresetReloadsItsUrlKeyAndModel() {
        LlmConfig.setApiKey(app, PresetRegistry.OPENAI, "sk-openai-0000-1111")
        LlmConfig.setModel(app, PresetRegistry.OPENAI, "gpt-x")
        val a = openSettings()
        // With nothing stored, DEEPSEEK is the selected preset.
        assertEquals("DeepSeek", a.text(R.id.tvProviderValue))

        a.tap(R.id.itemProvider)
        // The preset constant is passed directly as its position in the list.
        latestAlert().pick(PresetRegistry.OPENAI)
        assertEquals(PresetRegistry.OPENAI, LlmConfig.getSelectedPreset(app))
        // The URL is the preset's own, while the key and model are the ones stored for OPENAI
        // before the switch.
        assertEquals(
            listOf("OpenAI", "https://api.openai.com/v1", "sk-o••••••••1111", "gpt-x"),
            listOf(R.id.tvProviderValue, R.id.tvBaseUrlValue, R.id.tvApiKeyValue, R.id.tvModelValue).map { a.text(it) }
        )
    }

    @Test
    fun customUrlOnlyForTheCustomPresetAndTheKeyIsShownMasked() {
        val a = openSettings()
        a.tap(R.id.itemBaseUrl)
        // For a preset other than CUSTOM, the dialog's message names that preset's fixed URL and
        // the custom preset's label.
        assertTrue(latestAlert().message().contains("https://api.deepseek.com/v1"))
        assertTrue(latestAlert().message().contains("自定义接口"))

        a.tap(R.id.itemProvider)
        latestAlert().pick(PresetRegistry.CUSTOM)
        a.tap(R.id.itemBaseUrl)
        // A trailing slash is cut before the URL is stored and shown.
        latestAlert().enter("https://my.example.test/v1/")
        assertEquals("https://my.example.test/v1", LlmConfig.getCustomBaseUrl(app))
        assertEquals("https://my.example.test/v1", a.text(R.id.tvBaseUrlValue))

        a.tap(R.id.itemApiKey)
        // Surrounding spaces are trimmed from the key before it is stored and masked.
        latestAlert().enter(" sk-custom-key-9876 ")
        assertEquals("sk-custom-key-9876", LlmConfig.getApiKey(app, PresetRegistry.CUSTOM))
        assertEquals("sk-c••••••••9876", a.text(R.id.tvApiKeyValue))
    }

    @Test
    fun reasoningChoiceIsStored() {
        val a = openSettings()
        a.tap(R.id.itemReasoning)
        // Position 3 in the list is REASONING_HIGH.
        latestAlert().pick(3)
        assertEquals(LlmConfig.REASONING_HIGH, LlmConfig.getReasoningEffort(app))
        assertEquals("高", a.text(R.id.tvReasoningValue))
    }

    @Test
    fun connectionTestShowsTheLatency() = LlmProvider().use { provider ->
        useProvider(provider)
        val a = openSettings()
        a.tap(R.id.itemTest)
        assertTrue(QQHost.runUntil { a.text(R.id.tvTestStatus).startsWith("连通成功") })
        // The status carries the measured round trip in whole milliseconds.
        assertTrue(a.text(R.id.tvTestStatus).matches(Regex("连通成功 \\(\\d+ms\\)")))
        // The test request uses the model stored for the selected preset.
        assertEquals("qai-chat", provider.requests.single().getString("model"))
    }

    @Test
    fun connectionTestRefusesABlankKeyAndReportsAFailure() = LlmProvider().use { provider ->
        val a = openSettings()
        // No provider is set, so the default preset has no key and the test stops at a toast.
        a.tap(R.id.itemTest)
        assertEquals("请先填写 API 密钥", ShadowToast.getTextOfLatestToast())

        // Dropping /v1 from the base URL makes the provider answer 404.
        useProvider(provider, provider.baseUrl.removeSuffix("/v1"))
        // A new screen is opened, so it is created with the changed settings.
        val b = openSettings()
        b.tap(R.id.itemTest)
        assertTrue(QQHost.runUntil { b.text(R.id.tvTestStatus) == "连通失败" })
        assertEquals("测试失败", latestAlert().title())
        assertTrue(latestAlert().message().contains("HTTP 404"))
    }

    @Test
    fun rolesAreAddedEditedSelectedAndDeleted() {
        val a = openSettings()
        a.tap(R.id.itemRole)
        // The add button lives inside the role list dialog's views, so it is found by its text.
        QQHost.find(latestAlert().window!!.decorView, "+ 添加新角色")!!.performClick()
        latestAlert().enter("英汉翻译家", "把对方的话翻译成英文")
        val added = LlmConfig.getCustomRoles(app).single()
        // A newly added role becomes the selected role.
        assertEquals(added.id, LlmConfig.getSelectedRole(app).id)
        assertEquals("英汉翻译家", a.text(R.id.tvRoleValue))

        a.tap(R.id.itemRole)
        QQHost.find(latestAlert().window!!.decorView, "编辑")!!.performClick()
        latestAlert().enter("翻译官", "只输出英文")
        // Editing keeps the role's id and replaces its name and prompt.
        assertEquals(listOf(Role(added.id, "翻译官", "只输出英文")), LlmConfig.getCustomRoles(app))

        a.tap(R.id.itemRole)
        val list = latestAlert().window!!.decorView
        // Only the custom role offers 删除; the default role has no delete entry.
        assertEquals(1, QQHost.texts(list).count { it == "删除" })
        (QQHost.find(list, "默认助手")!!.parent as View).performClick()
        assertEquals("assistant", LlmConfig.getSelectedRole(app).id)

        a.tap(R.id.itemRole)
        QQHost.find(latestAlert().window!!.decorView, "删除")!!.performClick()
        // Deleting asks for confirmation first, and the positive button confirms.
        latestAlert().press(BUTTON_POSITIVE)
        assertTrue(LlmConfig.getCustomRoles(app).isEmpty())
        assertEquals(listOf("默认助手"), LlmConfig.getAllRoles(app).map { it.name })
        // After the delete, the latest dialog is titled 角色 again.
        assertEquals("角色", latestAlert().title())
    }

    @Test
    fun blankRoleNameOrPromptIsRefused() {
        val a = openSettings()
        a.tap(R.id.itemRole)
        QQHost.find(latestAlert().window!!.decorView, "+ 添加新角色")!!.performClick()
        // A name made only of spaces counts as blank and is refused.
        latestAlert().enter("  ", "提示词")
        assertEquals("角色名称不能为空", ShadowToast.getTextOfLatestToast())

        a.tap(R.id.itemRole)
        QQHost.find(latestAlert().window!!.decorView, "+ 添加新角色")!!.performClick()
        latestAlert().enter("名字", "")
        assertEquals("人设提示词不能为空", ShadowToast.getTextOfLatestToast())
        // Neither refused entry reached the stored roles.
        assertTrue(LlmConfig.getCustomRoles(app).isEmpty())
    }

    @Test
    fun slidersAndATypedContextCountAreStored() {
        val a = openSettings()
        val temp = a.findViewById<SeekBar>(R.id.sbTemp)
        shadowOf(temp).onSeekBarChangeListener.onProgressChanged(temp, 12, true)
        // The progress divided by ten becomes the temperature, so 12 gives 1.2.
        assertEquals(1.2f, LlmConfig.getTemperature(app), 0.001f)
        val count = a.findViewById<SeekBar>(R.id.sbContextCount)
        shadowOf(count).onSeekBarChangeListener.onProgressChanged(count, 20, true)
        assertEquals(20, LlmConfig.getContextCount(app))

        a.tap(R.id.tvContextCountValue)
        latestAlert().enter("1001")
        // 1001 is outside 0 to 1000, so the count keeps the slider's 20.
        assertEquals("请输入 0~1000 范围内的有效整数", ShadowToast.getTextOfLatestToast())
        assertEquals(20, LlmConfig.getContextCount(app))
        a.tap(R.id.tvContextCountValue)
        latestAlert().enter("300")
        // 300 is inside the range, so it is stored and shown.
        assertEquals(300, LlmConfig.getContextCount(app))
        assertEquals("300 条", a.text(R.id.tvContextCountValue))
    }

    @Test
    fun switchRowsStoreTheirOptions() {
        val a = openSettings()
        val rows = mapOf(
            R.id.itemExcludeImage to { LlmConfig.isExcludeImage(app) },
            R.id.itemExcludeEmoji to { LlmConfig.isExcludeEmoji(app) },
            R.id.itemExcludeCard to { LlmConfig.isExcludeCard(app) },
            R.id.itemExcludeVoice to { LlmConfig.isExcludeVoice(app) },
            R.id.itemQuoteOnSend to { LlmConfig.isQuoteOnSend(app) },
            R.id.itemMultiChoice to { LlmConfig.isMultiChoiceEnabled(app) },
            R.id.itemSessionMemory to { LlmConfig.isSessionMemoryEnabled(app) },
            R.id.itemContextCompress to { LlmConfig.isContextCompressEnabled(app) },
            R.id.itemVisionCaption to { LlmConfig.isVisionCaptionEnabled(app) },
        )
        // In a fresh store every option starts off. The first tap must turn it on, and the second
        // tap must turn it off again.
        rows.forEach { (row, stored) ->
            a.tap(row)
            assertTrue(stored())
            a.tap(row)
            assertFalse(stored())
        }
    }

    @Test
    fun compressionThresholdAndKeptTurnsArePicked() {
        val a = openSettings()
        a.tap(R.id.itemCompressThreshold)
        // Position 3 of the threshold choices is 8000.
        latestAlert().pick(3)
        assertEquals(8000, LlmConfig.getContextCompressThreshold(app))

        a.tap(R.id.itemCompressThreshold)
        // Position 5 opens a typed-value dialog. 499 is below the 500 to 100000 range, so the
        // stored 8000 stays.
        latestAlert().pick(5)
        latestAlert().enter("499")
        assertEquals("请输入 500~100000 之间的有效数字", ShadowToast.getTextOfLatestToast())
        assertEquals(8000, LlmConfig.getContextCompressThreshold(app))
        a.tap(R.id.itemCompressThreshold)
        latestAlert().pick(5)
        latestAlert().enter("6000")
        assertEquals(6000, LlmConfig.getContextCompressThreshold(app))
        assertEquals("6000 字符", a.text(R.id.tvCompressThresholdValue))

        a.tap(R.id.itemCompressKeepTurns)
        // Position 3 of the kept-turns choices is 8.
        latestAlert().pick(3)
        assertEquals(8, LlmConfig.getContextCompressKeepTurns(app))
        assertEquals("8 轮", a.text(R.id.tvCompressKeepTurnsValue))
    }

    @Test
    fun sessionManagerListsShowsDeletesAndClears() {
        SessionMemoryManager.clearAllSessions(app)
        val a = openSettings()
        a.tap(R.id.itemManageSessions)
        assertTrue(QQHost.runUntil { latestAlert().message().contains("暂无任何已持久化的会话记忆") })

        SessionMemoryManager.saveTurn(app, "friend_u1", "小明", "FRIEND", "问一", "答一")
        SessionMemoryManager.saveTurn(app, "group_g1", "同学群", "GROUP", "问二", "答二")
        // Gives the group a four-character summary, which the list shows as its length.
        SessionMemoryManager.updateSummary(app, "group_g1", "喜欢火锅", listOf(MemoryTurn("问二", "答二")))
        a.tap(R.id.itemManageSessions)
        assertTrue(QQHost.runUntil { latestAlert().title() == "会话记忆列表 (共 2 个)" })
        val items = latestAlert().items()
        // Entries show the chat kind and name, then the summary length and turn count. The friend
        // entry has no summary and says so instead.
        assertTrue(items.contains("[群聊] 同学群\n提要: 4字 | 历史: 1轮"))
        assertTrue(items.contains("[私聊] 小明\n无长期提要 | 历史: 1轮"))

        // Finds the group entry by its label rather than by a fixed position.
        latestAlert().pick(items.indexOfFirst { it.startsWith("[群聊]") })
        assertTrue(QQHost.runUntil { latestAlert().message().contains("喜欢火锅") })
        // The positive button of the details dialog deletes that session, and the list comes back
        // with one session left.
        latestAlert().press(BUTTON_POSITIVE)
        assertTrue(QQHost.runUntil { latestAlert().title() == "会话记忆列表 (共 1 个)" })
        assertNull(SessionMemoryManager.getSession(app, "group_g1"))

        // The neutral button asks to clear everything, and the positive button confirms.
        latestAlert().press(BUTTON_NEUTRAL)
        latestAlert().press(BUTTON_POSITIVE)
        assertTrue(QQHost.runUntil { ShadowToast.getTextOfLatestToast() == "已成功清空全部会话记忆" })
        assertTrue(SessionMemoryManager.getAllSessions(app).isEmpty())
    }

    @Test
    fun visionRowsStoreUrlKeyAndModel() {
        val a = openSettings()
        a.tap(R.id.itemVisionBaseUrl)
        // A trailing slash is cut from the vision URL, while the key and model are stored as
        // typed.
        latestAlert().enter("https://vision.example.test/v1/")
        a.tap(R.id.itemVisionApiKey)
        latestAlert().enter("vk-abcdefghijkl")
        a.tap(R.id.itemVisionModel)
        latestAlert().enter("vision-x")
        assertEquals("https://vision.example.test/v1", LlmConfig.getVisionBaseUrl(app))
        assertEquals("vk-abcdefghijkl", LlmConfig.getVisionApiKey(app))
        // Once a vision model is set, getEffectiveVisionModel answers with it.
        assertEquals("vision-x", LlmConfig.getEffectiveVisionModel(app))
        // The 15-character key shows its first and last four characters around the same eight
        // bullets.
        assertEquals("vk-a••••••••ijkl", a.text(R.id.tvVisionApiKeyValue))
    }
}
