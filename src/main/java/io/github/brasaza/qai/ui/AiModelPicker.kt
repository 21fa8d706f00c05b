package io.github.brasaza.qai.ui

import android.graphics.Color
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.llm.net.OpenAICompatClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 模型选择器：列出缓存的模型、从服务商获取模型列表或手动输入。
 */
object AiModelPicker {

    /**
     * Lists the models cached for the preset with the current one checked. Picking or typing a
     * model stores it for that preset and hands it to onSelected.
     */
    fun show(activity: AiSettingsActivity, preset: Int, onSelected: (String) -> Unit) {
        val models = LlmConfig.getCachedModels(activity, preset)
        val current = LlmConfig.getModel(activity, preset)
        val builder = activity.createThemedDialogBuilder()
            .setTitle("选择模型")
            .setPositiveButton("获取模型列表") { _, _ -> fetchModels(activity, preset, onSelected) }
            .setNeutralButton("手动输入") { _, _ -> showManualInput(activity, preset, onSelected) }
            .setNegativeButton("取消", null)
        if (models.isEmpty()) {
            builder.setMessage("暂无缓存的模型列表，请点击「获取模型列表」，或手动输入模型名称。")
        } else {
            builder.setSingleChoiceItems(models.toTypedArray<CharSequence>(), models.indexOf(current)) { dialog, which ->
                select(activity, preset, models[which], onSelected)
                dialog.dismiss()
            }
        }
        activity.showAndStylizeDialog(builder.create())
    }

    private fun select(activity: AiSettingsActivity, preset: Int, model: String, onSelected: (String) -> Unit) {
        LlmConfig.setModel(activity, preset, model)
        onSelected(model)
    }

    /**
     * The request runs on IO and the result is shown on Main. A fetched list is cached for the
     * preset and the picker reopens with it; a failure shows its error.
     */
    private fun fetchModels(activity: AiSettingsActivity, preset: Int, onSelected: (String) -> Unit) {
        val baseUrl = LlmConfig.getEffectiveBaseUrl(activity, preset)
        val apiKey = LlmConfig.getFirstApiKey(activity, preset)
        Toast.makeText(activity, "正在获取模型列表...", Toast.LENGTH_SHORT).show()
        CoroutineScope(Dispatchers.Main).launch {
            val response = withContext(Dispatchers.IO) { OpenAICompatClient.fetchModels(baseUrl, apiKey) }
            if (activity.isFinishing || activity.isDestroyed) return@launch
            val fetched = response.data
            if (response.isSuccess && fetched != null) {
                LlmConfig.setCachedModels(activity, preset, fetched)
                show(activity, preset, onSelected)
            } else {
                val builder = activity.createThemedDialogBuilder()
                    .setTitle("获取模型列表失败")
                    .setMessage("错误信息：${response.error ?: "未知错误"}")
                    .setPositiveButton("确定", null)
                activity.showAndStylizeDialog(builder.create())
            }
        }
    }

    private fun showManualInput(activity: AiSettingsActivity, preset: Int, onSelected: (String) -> Unit) {
        val isNight = activity.isNightMode()
        val input = EditText(activity)
        input.hint = "例如：gpt-5-mini"
        input.setText(LlmConfig.getModel(activity, preset))
        input.setSelection(input.text.length)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.setTextColor(Color.parseColor(if (isNight) "#EBEBF5" else "#1F1F1F"))
        input.setHintTextColor(Color.parseColor(if (isNight) "#636366" else "#BCBCC0"))
        input.setPadding(48, 36, 48, 36)

        val builder = activity.createThemedDialogBuilder()
            .setTitle("手动输入模型")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val model = input.text.toString().trim()
                if (model.isBlank()) {
                    Toast.makeText(activity, "模型名称不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    select(activity, preset, model, onSelected)
                }
            }
            .setNegativeButton("取消", null)
        activity.showAndStylizeDialog(builder.create())
    }
}
