/*
 * Shows a settings page for an LLM chat feature inside a host app, drawing all layouts and strings
 * from the io.github.brasaza.qai package and reading and writing every value through LlmConfig.
 * onCreate runs in a fixed order: inflate, read the stored preset, bindViews, applyTheme, then
 * loadData. The last three depend on the lateinit view fields that bindViews fills. currentPreset
 * is the shared state: the provider name, base URL, API key, model and connection test all read or
 * write settings under that index. Slow work, namely the connection test and the session-memory
 * operations, runs in scope, which onDestroy cancels.
 */
package io.github.brasaza.qai.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import io.github.brasaza.qai.R
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.llm.memory.SessionMemory
import io.github.brasaza.qai.llm.memory.SessionMemoryManager
import io.github.brasaza.qai.llm.model.Role
import io.github.brasaza.qai.llm.preset.PresetRegistry
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends the plain framework Activity rather than an AppCompat one, so the look comes from the
 * device-default theme set in onCreate plus the hand-built drawables and colors in applyTheme and
 * the dialog helpers.
 */
class AiSettingsActivity : Activity() {

    /**
     * Assigned only in attachBaseContext. getResources checks isInitialized before reading it, so
     * a resource request that arrives before assignment falls back to host resources instead of
     * throwing.
     */
    private lateinit var moduleContext: Context
    /**
     * The inflated page. applyTheme and bindViews find every other view through it, so it must be
     * set before either of them runs.
     */
    private lateinit var rootView: View
    private lateinit var tvTitle: TextView
    private lateinit var btnClose: ImageView

    private lateinit var tvProviderValue: TextView
    private lateinit var tvBaseUrlValue: TextView
    private lateinit var tvApiKeyValue: TextView
    private lateinit var tvModelValue: TextView
    private lateinit var tvReasoningValue: TextView
    /**
     * The spinner and status text of the connection-test row. Only testApiConnection changes them,
     * showing the spinner while the request runs and a colored result afterwards.
     */
    private lateinit var pbTest: ProgressBar
    private lateinit var tvTestStatus: TextView

    private lateinit var tvRoleValue: TextView

    private lateinit var tvTempValue: TextView
    /**
     * Progress is in tenths of a temperature unit: progress 7 means 0.7. loadData clamps the
     * stored temperature to progress 0..20, which covers 0.0 to 2.0.
     */
    private lateinit var sbTemp: SeekBar

    private lateinit var tvContextCountValue: TextView
    /**
     * Progress equals the stored context count with no scaling. Progress 0 is shown as the off
     * label instead of a count.
     */
    private lateinit var sbContextCount: SeekBar

    private lateinit var switchExcludeImage: Switch
    private lateinit var switchExcludeEmoji: Switch
    private lateinit var switchExcludeCard: Switch
    private lateinit var switchExcludeVoice: Switch
    private lateinit var switchQuoteOnSend: Switch
    private lateinit var switchMultiChoice: Switch
    private lateinit var switchSessionMemory: Switch
    private lateinit var switchContextCompress: Switch
    private lateinit var tvCompressThresholdValue: TextView
    private lateinit var tvCompressKeepTurnsValue: TextView
    private lateinit var switchVisionCaption: Switch
    private lateinit var tvVisionBaseUrlValue: TextView
    private lateinit var tvVisionApiKeyValue: TextView
    private lateinit var tvVisionModelValue: TextView

    /**
     * Runs on the main dispatcher, so code after each withContext(Dispatchers.IO) block can touch
     * views directly. The SupervisorJob stops one failing child, such as a session load, from
     * cancelling sibling jobs like a running connection test.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Used as an index into R.array.provider_names and as the preset key for per-preset LlmConfig
     * values. The DEEPSEEK initializer is replaced in onCreate by the stored selection.
     */
    private var currentPreset = PresetRegistry.DEEPSEEK

    /**
     * Resources, layouts and string arrays are read through moduleContext, which is a package
     * context for io.github.brasaza.qai with its code included. If that context cannot be
     * created for any reason, newBase is used instead and lookups go through the base context.
     * moduleContext is assigned before super.attachBaseContext, so getResources can see it as soon
     * as the base context exists.
     */
    override fun attachBaseContext(newBase: Context) {
        // createPackageContext throws if the package is absent or access is refused. Every
        // Throwable is caught, so attachBaseContext itself never fails because of this lookup.
        val safeContext = try {
            newBase.createPackageContext("io.github.brasaza.qai", Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
        } catch (t: Throwable) {
            newBase
        }
        moduleContext = safeContext
        // Only newBase is passed up, so the activity's own base context stays the host's. The
        // module context is used only where it is read explicitly, as in getResources and the
        // layout inflation in onCreate.
        super.attachBaseContext(newBase)
    }

    /**
     * Merges two resource sets through ModuleAwareResources. When both exist, text, strings,
     * drawables and values try the module first and fall back to the host. Every other lookup,
     * including getStringArray in loadData, goes only to the module's assets. When only one set is
     * available, it is returned unwrapped.
     */
    override fun getResources(): Resources {
        // modRes is null only when moduleContext has not yet been assigned. That case sends every
        // lookup down the host branches below.
        val modRes = if (::moduleContext.isInitialized) moduleContext.resources else null
        // runCatching turns any exception from the base context into null, and baseContext is
        // itself null before attachment. Either way the next branch decides the result.
        val hostRes = runCatching { baseContext?.resources }.getOrNull()
        return when {
            // With no module resources, the host's resources are used. If those are also missing,
            // the framework's own implementation is asked, so this method always returns a
            // non-null Resources.
            modRes == null -> hostRes ?: super.getResources()
            // Module resources alone are returned unwrapped when the host side is unavailable.
            // Host-only strings and drawables cannot be found in that case.
            hostRes == null -> modRes
            // 优先使用模块资源，找不到时回退到宿主资源
            else -> ModuleAwareResources(modRes, hostRes, modRes.assets, modRes.displayMetrics, modRes.configuration)
        }
    }

    /**
     * Returns the loader that defined this class, so calls through classLoader, such as the
     * lookups in isNightMode, start from it. super is used only when that loader is null.
     */
    override fun getClassLoader(): ClassLoader {
        return this::class.java.classLoader ?: super.getClassLoader()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature must be requested before any content is set. The theme is applied
        // before super.onCreate so that views created afterwards pick it up.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        super.onCreate(savedInstanceState)

        // The inflater comes from moduleContext, so R.layout.activity_ai_settings resolves in the
        // module package. Because the parent is null, the root's layout_ attributes are not
        // applied when it is inflated.
        rootView = LayoutInflater.from(moduleContext).inflate(R.layout.activity_ai_settings, null)
        setContentView(rootView)

        // Read before bindViews and loadData so that every preset-dependent row reflects the
        // stored choice, not the field's default.
        currentPreset = LlmConfig.getSelectedPreset(this)

        // Order matters: bindViews assigns the lateinit views that applyTheme and loadData read.
        // Swapping the calls would throw UninitializedPropertyAccessException on the first field
        // access.
        bindViews(rootView)
        applyTheme(isNightMode())
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope drops any connection test or session job still running. Their
        // main-thread continuations then never update views after the activity is gone.
        scope.cancel()
    }
    
    /**
     * Asks the host app for its current theme id through reflection. If any class, method or call
     * fails, it logs the message and falls back to the system night flag. Every dialog calls this
     * again, so dialogs opened after a theme change follow the new mode.
     */
    fun isNightMode(): Boolean {
        try {
            val utilCls = classLoader.loadClass("com.tencent.mobileqq.theme.ThemeUtil")
            val method = utilCls.getDeclaredMethod("getUserCurrentThemeId", Any::class.java, Class.forName("mqq.app.AppRuntime"))
            val appCls = classLoader.loadClass("com.tencent.common.app.BaseApplicationImpl")
            val getAppMethod = appCls.getMethod("getApplication")
            // getApplication is static, so it is invoked with a null receiver. If the result is
            // null, runtime becomes null through the safe calls.
            val appInstance = getAppMethod.invoke(null)
            val runtime = appInstance?.javaClass?.getMethod("getRuntime")?.invoke(appInstance)
            // getUserCurrentThemeId is called statically with this activity and the runtime found
            // above. The runtime is passed even when it is null.
            val themeId = method.invoke(null, this, runtime)
            if (themeId is String) {
                // Only a String id is checked. Either of the two fixed ids, or any id containing
                // "dark" in any letter case, means night. Any other string, or a non-String
                // result, falls through to the system check below instead of returning false.
                if (themeId == "1103" || themeId == "2920" || themeId.contains("dark", true)) {
                    return true
                }
            }
        } catch (t: Throwable) {
            Log.d("AiSettingsActivity", "读取 QQ 原生主题模式失败，回退系统配置检查: ${t.message}")
        }
        // UI_MODE_NIGHT_MASK isolates the night bits of uiMode. Both UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED therefore give false.
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Converts by truncating instead of rounding. At density 2.75, dp(13) = 35.75 becomes 35 px
     * and dp(47) = 129.25 becomes 129 px.
     */
    private fun dp(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    private fun getStatusBarHeight(): Int {
        // getIdentifier looks up the framework dimen by name and returns 0 when it is absent. That
        // 0 selects the 24 dp fallback instead of calling getDimensionPixelSize with an invalid
        // id.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            dp(24) // fallback
        }
    }

    /**
     * Colors views one by one instead of through a theme, choosing each color from the isNight
     * flag. Its only caller is onCreate, so the page keeps the mode it opened with until the
     * activity is recreated.
     */
    private fun applyTheme(isNight: Boolean) {
        val bgColor = if (isNight) Color.parseColor("#191919") else Color.parseColor("#F5F6F8")
        // These are the page background colors with alpha F0 (240 of 255), so the top bar is
        // nearly opaque and content scrolling under it shows faintly through.
        val topBarColor = if (isNight) Color.parseColor("#F0191919") else Color.parseColor("#F0F5F6F8")
        val cardColor = if (isNight) Color.parseColor("#242424") else Color.WHITE
        // The dividers are mostly transparent: alpha 0F is about 6 % white at night and 0A is
        // about 4 % black by day, so they stay faint on either card color.
        val dividerColor = if (isNight) Color.parseColor("#0FFFFFFF") else Color.parseColor("#0A000000")
        val textTitleColor = if (isNight) Color.parseColor("#EBEBF5") else Color.parseColor("#1A1A1A")
        val textPrimaryColor = if (isNight) Color.parseColor("#EBEBF5") else Color.parseColor("#1A1A1A")
        val textSecondaryColor = Color.parseColor("#8E8E93")
        val arrowColor = if (isNight) Color.parseColor("#636366") else Color.parseColor("#C7C7CC")
        val accentColor = Color.parseColor("#0099FF")

        // 侵入式沉浸状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for statusBarColor and navigationBarColor to
        // take effect. Clearing the translucent-status flag lets the transparent color apply.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = bgColor

        // LAYOUT_FULLSCREEN lets the content draw under the status bar, which is why
        // statusBarPlaceholder and the scroll padding below add the bar's height.
        // LIGHT_STATUS_BAR, set only by day, makes the status icons dark.
        var flags = if (!isNight) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // The day branch adds dark navigation-bar icons. The night branch masks that bit out of
        // flags.
        flags = if (!isNight) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
        window.decorView.systemUiVisibility = flags
        // isNavigationBarContrastEnforced exists from API 29 on. Turning it off stops the system
        // drawing a scrim over the navigation bar color set above.
        if (Build.VERSION.SDK_INT >= 29) {
            window.isNavigationBarContrastEnforced = false
        }

        rootView.setBackgroundColor(bgColor)

        // Measured once and used twice, for the placeholder height and the scroll view's top
        // padding, so the two always agree.
        val sbHeight = getStatusBarHeight()
        // New LinearLayout.LayoutParams replace the old ones, which assumes the placeholder's
        // parent is a LinearLayout. The width is MATCH_PARENT.
        rootView.findViewById<View>(R.id.statusBarPlaceholder)?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sbHeight)
        // Lookups without ?. require the id to be in the layout: a missing view throws a
        // NullPointerException here. Lookups written with ?. just skip views the layout lacks.
        rootView.findViewById<View>(R.id.topBarContainer).setBackgroundColor(topBarColor)
        tvTitle.setTextColor(textTitleColor)
        btnClose.setColorFilter(textTitleColor)

        rootView.findViewById<View>(R.id.topDivider).setBackgroundColor(dividerColor)

        // The scroll view's content starts below the status bar and a 48 dp top bar. With the 24
        // dp fallback this is 24 + 48 = 72 dp of top padding.
        val topBarHeight = sbHeight + dp(48)
        rootView.findViewById<ScrollView>(R.id.scrollView).apply {
            setPadding(0, topBarHeight, 0, 0)
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }

        // 分组标题
        rootView.findViewById<TextView>(R.id.tvGroup1Title).setTextColor(textSecondaryColor)
        rootView.findViewById<TextView>(R.id.tvGroup2Title).setTextColor(textSecondaryColor)
        // The ids looked up with ?. here and in the card lines below are optional. When one is
        // absent, its styling is skipped without error.
        rootView.findViewById<TextView>(R.id.tvGroupContextTitle)?.setTextColor(textSecondaryColor)
        rootView.findViewById<TextView>(R.id.tvGroup3Title).setTextColor(textSecondaryColor)
        rootView.findViewById<TextView>(R.id.tvGroup4Title)?.setTextColor(textSecondaryColor)
        rootView.findViewById<TextView>(R.id.tvGroupVisionTitle)?.setTextColor(textSecondaryColor)

        // 卡片背景
        rootView.findViewById<View>(R.id.cardProvider).background = createCardDrawable(cardColor)
        rootView.findViewById<View>(R.id.cardParams).background = createCardDrawable(cardColor)
        rootView.findViewById<View>(R.id.cardContext)?.background = createCardDrawable(cardColor)
        rootView.findViewById<View>(R.id.cardSend).background = createCardDrawable(cardColor)
        rootView.findViewById<View>(R.id.cardMemory)?.background = createCardDrawable(cardColor)
        rootView.findViewById<View>(R.id.cardVision)?.background = createCardDrawable(cardColor)

        // 分隔线
        listOf(
            R.id.div1, R.id.div2, R.id.div3, R.id.div4, R.id.div5, R.id.divRoleTemp,
            R.id.divContext1, R.id.divContext2, R.id.divContext3, R.id.divContext4,
            R.id.divSend1,
            R.id.divMemory1, R.id.divMemory2, R.id.divMemory3, R.id.divMemory4,
            R.id.divVision1, R.id.divVision2, R.id.divVision3
        ).forEach {
            // Every divider in every card gets dividerColor from this list. A divider added to the
            // layout keeps its XML color until its id is listed here.
            rootView.findViewById<View>(it)?.setBackgroundColor(dividerColor)
        }

        // 标签色
        listOf(
            R.id.tvProviderLabel, R.id.tvBaseUrlLabel, R.id.tvApiKeyLabel, R.id.tvModelLabel,
            R.id.tvReasoningLabel, R.id.tvRoleLabel, R.id.tvTempLabel,
            R.id.tvContextCountLabel,
            R.id.tvExcludeImageLabel, R.id.tvExcludeEmojiLabel, R.id.tvExcludeCardLabel, R.id.tvExcludeVoiceLabel,
            R.id.tvQuoteOnSendLabel, R.id.tvMultiChoiceLabel,
            R.id.tvSessionMemoryLabel, R.id.tvContextCompressLabel, R.id.tvCompressThresholdLabel, R.id.tvCompressKeepTurnsLabel, R.id.tvManageSessionsLabel,
            R.id.tvVisionCaptionLabel, R.id.tvVisionBaseUrlLabel, R.id.tvVisionApiKeyLabel, R.id.tvVisionModelLabel
        ).forEach {
            // Row labels must be listed here to follow the night colors. A new row's label that is
            // left out keeps its XML color in both modes.
            rootView.findViewById<TextView>(it)?.setTextColor(textPrimaryColor)
        }
        rootView.findViewById<TextView>(R.id.tvMultiChoiceDesc)?.setTextColor(textSecondaryColor)
        rootView.findViewById<TextView>(R.id.tvSessionMemoryDesc)?.setTextColor(textSecondaryColor)
        rootView.findViewById<TextView>(R.id.tvContextCompressDesc)?.setTextColor(textSecondaryColor)
        rootView.findViewById<TextView>(R.id.tvVisionCaptionDesc)?.setTextColor(textSecondaryColor)

        // 箭头
        listOf(
            R.id.ivProviderArrow, R.id.ivBaseUrlArrow, R.id.ivApiKeyArrow, R.id.ivModelArrow,
            R.id.ivReasoningArrow, R.id.ivTestArrow, R.id.ivRoleArrow,
            R.id.ivManageSessionsChevron,
            R.id.ivVisionBaseUrlArrow, R.id.ivVisionApiKeyArrow, R.id.ivVisionModelArrow
        ).forEach {
            rootView.findViewById<ImageView>(it)?.setColorFilter(arrowColor)
        }

        // 值显示
        tvProviderValue.setTextColor(textSecondaryColor)
        tvBaseUrlValue.setTextColor(textSecondaryColor)
        tvApiKeyValue.setTextColor(textSecondaryColor)
        tvModelValue.setTextColor(textSecondaryColor)
        tvReasoningValue.setTextColor(textSecondaryColor)
        tvRoleValue.setTextColor(textSecondaryColor)
        tvTempValue.setTextColor(textSecondaryColor)
        tvContextCountValue.setTextColor(textSecondaryColor)
        tvCompressThresholdValue.setTextColor(textSecondaryColor)
        tvCompressKeepTurnsValue.setTextColor(textSecondaryColor)
        tvVisionBaseUrlValue.setTextColor(textSecondaryColor)
        tvVisionApiKeyValue.setTextColor(textSecondaryColor)
        tvVisionModelValue.setTextColor(textSecondaryColor)
        
        val tvTestLabel = rootView.findViewById<TextView>(R.id.tvTestLabel)
        tvTestLabel?.setTextColor(textPrimaryColor)

        // 开关背景
        val switches = listOf(
            switchExcludeImage, switchExcludeEmoji, switchExcludeCard, switchExcludeVoice,
            switchQuoteOnSend, switchMultiChoice,
            switchSessionMemory, switchContextCompress,
            switchVisionCaption
        )
        switches.forEach {
            // The tint list is cleared first. Otherwise the theme's track tint would recolor the
            // custom drawable and hide its checked and unchecked colors.
            it.trackTintList = null
            it.trackDrawable = createSwitchTrackDrawable(accentColor, isNight)
        }

        // SeekBar thumb 位置边缘对齐修复
        val csl = ColorStateList.valueOf(accentColor)
        // Only the filled progress part is tinted with the accent color. The remaining background
        // track keeps its theme color.
        sbTemp.progressTintList = csl
        sbContextCount.progressTintList = csl
        sbTemp.thumb = createThumbDrawable(accentColor)
        // With splitTrack off, the track runs under the thumb instead of leaving a gap around it.
        sbTemp.splitTrack = false
        sbContextCount.thumb = createThumbDrawable(accentColor)
        sbContextCount.splitTrack = false
    }

    /**
     * Each call builds a new drawable, so the cards never share one mutable GradientDrawable. Its
     * 10 dp corner radius is truncated to pixels by dp.
     */
    private fun createCardDrawable(cardColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(10).toFloat()
            setColor(cardColor)
        }
    }

    /**
     * Builds the track for one switch. It is called once per switch, so no drawable state is
     * shared between switches.
     */
    private fun createSwitchTrackDrawable(accentColor: Int, isNight: Boolean): StateListDrawable {
        val chkDr = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(13).toFloat()
            setColor(accentColor)
            // 47 by 26 dp with a 13 dp radius, which is half the height, gives fully rounded ends.
            // The unchecked shape uses the same size so the switch does not change size when
            // toggled.
            setSize(dp(47), dp(26))
        }
        val uncDr = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(13).toFloat()
            setColor(if (isNight) Color.parseColor("#39393D") else Color.parseColor("#E9E9EB"))
            setSize(dp(47), dp(26))
        }
        return StateListDrawable().apply {
            // The checked state must be added first. StateListDrawable takes the first entry that
            // matches, and the empty state set matches every state.
            addState(intArrayOf(android.R.attr.state_checked), chkDr)
            addState(intArrayOf(), uncDr)
        }
    }

    /**
     * Builds an 18 dp white circle with a 3 dp accent ring. Each SeekBar gets its own instance
     * from a separate call.
     */
    private fun createThumbDrawable(accentColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize(dp(18), dp(18))
            setColor(Color.WHITE)
            setStroke(dp(3), accentColor)
        }
    }

    /**
     * Assigns every lateinit view and wires the listeners. Each switch listener writes straight to
     * LlmConfig, so when loadData later sets isChecked to a stored true, the listener fires and
     * writes the same value back.
     */
    private fun bindViews(root: View) {
        tvTitle = root.findViewById(R.id.tvTitle)
        btnClose = root.findViewById(R.id.btnClose)

        tvProviderValue = root.findViewById(R.id.tvProviderValue)
        tvBaseUrlValue = root.findViewById(R.id.tvBaseUrlValue)
        tvApiKeyValue = root.findViewById(R.id.tvApiKeyValue)
        tvModelValue = root.findViewById(R.id.tvModelValue)
        tvReasoningValue = root.findViewById(R.id.tvReasoningValue)
        pbTest = root.findViewById(R.id.pbTest)
        tvTestStatus = root.findViewById(R.id.tvTestStatus)

        tvRoleValue = root.findViewById(R.id.tvRoleValue)

        tvTempValue = root.findViewById(R.id.tvTempValue)
        sbTemp = root.findViewById(R.id.sbTemp)

        tvContextCountValue = root.findViewById(R.id.tvContextCountValue)
        sbContextCount = root.findViewById(R.id.sbContextCount)

        switchExcludeImage = root.findViewById(R.id.switchExcludeImage)
        switchExcludeEmoji = root.findViewById(R.id.switchExcludeEmoji)
        switchExcludeCard = root.findViewById(R.id.switchExcludeCard)
        switchExcludeVoice = root.findViewById(R.id.switchExcludeVoice)

        // The close button just finishes the activity. Every setting has already been saved by its
        // own listener or dialog, so there is nothing to flush here.
        btnClose.setOnClickListener { finish() }

        // 随机度和上下文拖动
        sbTemp.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is divided by 10: 7 gives 0.7 and 15 gives 1.5. Locale.US keeps a dot
                // as the decimal separator whatever the device locale.
                val temp = progress / 10f
                tvTempValue.text = String.format(java.util.Locale.US, "%.1f", temp)
                // Only user drags save. Programmatic progress changes, such as the one in
                // loadData, update the label without writing.
                if (fromUser) LlmConfig.setTemperature(this@AiSettingsActivity, temp)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The final value is saved again when the thumb is released. A null seekBar falls
                // back to progress 7, which is 0.7.
                val temp = (seekBar?.progress ?: 7) / 10f
                LlmConfig.setTemperature(this@AiSettingsActivity, temp)
            }
        })

        sbContextCount.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 0 shows the off label; any other progress shows the count with its unit text.
                tvContextCountValue.text = if (progress == 0) "已关闭" else "$progress 条"
                if (fromUser) LlmConfig.setContextCount(this@AiSettingsActivity, progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // A null seekBar falls back to LlmConfig.DEFAULT_CONTEXT_COUNT instead of 0, so a
                // missing view never silently turns context off.
                val count = seekBar?.progress ?: LlmConfig.DEFAULT_CONTEXT_COUNT
                LlmConfig.setContextCount(this@AiSettingsActivity, count)
            }
        })

        // Tapping the value or its label opens a number dialog for an exact count, which is easier
        // than dragging for large values.
        tvContextCountValue.setOnClickListener { showContextCountInputDialog() }
        root.findViewById<View>(R.id.tvContextCountLabel)?.setOnClickListener { showContextCountInputDialog() }

        // 开关联动
        switchExcludeImage.setOnCheckedChangeListener { _, isChecked -> LlmConfig.setExcludeImage(this, isChecked) }
        // A tap on the row calls toggle, which fires the checked listener above. Row taps and
        // direct switch taps therefore save through the same setter. The same pattern is repeated
        // for every switch below.
        root.findViewById<View>(R.id.itemExcludeImage).setOnClickListener { switchExcludeImage.toggle() }

        switchExcludeEmoji.setOnCheckedChangeListener { _, isChecked -> LlmConfig.setExcludeEmoji(this, isChecked) }
        root.findViewById<View>(R.id.itemExcludeEmoji).setOnClickListener { switchExcludeEmoji.toggle() }

        switchExcludeCard.setOnCheckedChangeListener { _, isChecked -> LlmConfig.setExcludeCard(this, isChecked) }
        root.findViewById<View>(R.id.itemExcludeCard).setOnClickListener { switchExcludeCard.toggle() }

        switchExcludeVoice.setOnCheckedChangeListener { _, isChecked -> LlmConfig.setExcludeVoice(this, isChecked) }
        root.findViewById<View>(R.id.itemExcludeVoice).setOnClickListener { switchExcludeVoice.toggle() }

        // 菜单与弹窗点击事件
        root.findViewById<View>(R.id.itemProvider).setOnClickListener { showProviderPicker() }
        // Each row opens its own dialog. Those dialogs save through LlmConfig and update only
        // their own value label, except the provider picker, which reloads everything.
        root.findViewById<View>(R.id.itemBaseUrl).setOnClickListener { showBaseUrlDialog() }
        root.findViewById<View>(R.id.itemApiKey).setOnClickListener { showApiKeyDialog() }
        root.findViewById<View>(R.id.itemModel).setOnClickListener { showModelPicker() }
        root.findViewById<View>(R.id.itemReasoning).setOnClickListener { showReasoningPicker() }
        root.findViewById<View>(R.id.itemTest).setOnClickListener { testApiConnection() }

        // 角色管理
        root.findViewById<View>(R.id.itemRole).setOnClickListener { showRoleSelectorDialog() }

        // 附带回复
        switchQuoteOnSend = root.findViewById(R.id.switchQuoteOnSend)
        // These switches and values are bound here rather than with the fields above. They are
        // still assigned before applyTheme and loadData read them, because onCreate calls
        // bindViews first.
        switchQuoteOnSend.setOnCheckedChangeListener { _, isChecked -> LlmConfig.setQuoteOnSend(this, isChecked) }
        root.findViewById<View>(R.id.itemQuoteOnSend).setOnClickListener { switchQuoteOnSend.toggle() }

        // 单次回复多个选项
        switchMultiChoice = root.findViewById(R.id.switchMultiChoice)
        switchMultiChoice.setOnCheckedChangeListener { _, isChecked -> LlmConfig.setMultiChoiceEnabled(this, isChecked) }
        root.findViewById<View>(R.id.itemMultiChoice).setOnClickListener { switchMultiChoice.toggle() }

        // 持久记忆管理器
        switchSessionMemory = root.findViewById(R.id.switchSessionMemory)
        // Session memory, context compression and vision captioning follow the same
        // row-toggles-switch pattern. Their numeric values open pickers instead of seek bars.
        switchSessionMemory.setOnCheckedChangeListener { _, isChecked -> LlmConfig.setSessionMemoryEnabled(this, isChecked) }
        root.findViewById<View>(R.id.itemSessionMemory).setOnClickListener { switchSessionMemory.toggle() }

        switchContextCompress = root.findViewById(R.id.switchContextCompress)
        switchContextCompress.setOnCheckedChangeListener { _, isChecked -> LlmConfig.setContextCompressEnabled(this, isChecked) }
        root.findViewById<View>(R.id.itemContextCompress).setOnClickListener { switchContextCompress.toggle() }

        tvCompressThresholdValue = root.findViewById(R.id.tvCompressThresholdValue)
        root.findViewById<View>(R.id.itemCompressThreshold).setOnClickListener { showCompressThresholdPicker() }

        tvCompressKeepTurnsValue = root.findViewById(R.id.tvCompressKeepTurnsValue)
        root.findViewById<View>(R.id.itemCompressKeepTurns).setOnClickListener { showCompressKeepTurnsPicker() }

        // Opens the session list, which loads its data off the main thread before any dialog is
        // shown.
        root.findViewById<View>(R.id.itemManageSessions).setOnClickListener {
            showSessionManagerDialog()
        }

        // The vision rows store their own base URL, key and model. A blank value is shown as
        // inherited from the main interface.
        switchVisionCaption = root.findViewById(R.id.switchVisionCaption)
        switchVisionCaption.setOnCheckedChangeListener { _, isChecked -> LlmConfig.setVisionCaptionEnabled(this, isChecked) }
        root.findViewById<View>(R.id.itemVisionCaption).setOnClickListener { switchVisionCaption.toggle() }
        tvVisionBaseUrlValue = root.findViewById(R.id.tvVisionBaseUrlValue)
        root.findViewById<View>(R.id.itemVisionBaseUrl).setOnClickListener { showVisionBaseUrlDialog() }
        tvVisionApiKeyValue = root.findViewById(R.id.tvVisionApiKeyValue)
        root.findViewById<View>(R.id.itemVisionApiKey).setOnClickListener { showVisionApiKeyDialog() }
        tvVisionModelValue = root.findViewById(R.id.tvVisionModelValue)
        root.findViewById<View>(R.id.itemVisionModel).setOnClickListener { showVisionModelDialog() }
    }

    /**
     * Fills every value label and control from LlmConfig for the current preset.
     * showProviderPicker calls it again after a switch, so the base URL, key and model rows
     * refresh together with the name.
     */
    private fun loadData() {
        val presetNames = resources.getStringArray(R.array.provider_names)
        // A preset index outside the names array shows the custom-interface label instead of
        // throwing.
        tvProviderValue.text = presetNames.getOrNull(currentPreset) ?: "自定义接口"

        tvBaseUrlValue.text = LlmConfig.getEffectiveBaseUrl(this, currentPreset)

        val key = LlmConfig.getApiKey(this, currentPreset)
        // A blank key shows the not-configured label. Any other key goes through maskApiKey, so
        // the full key never appears on the page.
        tvApiKeyValue.text = if (key.isBlank()) "未配置" else maskApiKey(key)

        val model = LlmConfig.getModel(this, currentPreset)
        tvModelValue.text = model.ifBlank { "点击选择模型" }

        val effort = LlmConfig.getReasoningEffort(this)
        tvReasoningValue.text = getReasoningTitle(effort)

        tvRoleValue.text = LlmConfig.getSelectedRole(this).name

        val temp = LlmConfig.getTemperature(this)
        tvTempValue.text = String.format(java.util.Locale.US, "%.1f", temp)
        // The stored temperature becomes tenths, for example 0.73 to 7.3, which rounds to 7.
        // Values above 2.0 clamp to 20 and negative values to 0.
        sbTemp.progress = (temp * 10).roundToInt().coerceIn(0, 20)

        val count = LlmConfig.getContextCount(this)
        tvContextCountValue.text = if (count == 0) "已关闭" else "$count 条"
        // The count is not clamped here. SeekBar limits progress to its own max, while the label
        // above still shows the stored value.
        sbContextCount.progress = count

        switchExcludeImage.isChecked = LlmConfig.isExcludeImage(this)
        switchExcludeEmoji.isChecked = LlmConfig.isExcludeEmoji(this)
        switchExcludeCard.isChecked = LlmConfig.isExcludeCard(this)
        switchExcludeVoice.isChecked = LlmConfig.isExcludeVoice(this)

        switchQuoteOnSend.isChecked = LlmConfig.isQuoteOnSend(this)
        switchMultiChoice.isChecked = LlmConfig.isMultiChoiceEnabled(this)
        switchSessionMemory.isChecked = LlmConfig.isSessionMemoryEnabled(this)
        switchContextCompress.isChecked = LlmConfig.isContextCompressEnabled(this)
        // The threshold and the number of kept turns are shown as text only. Changing them goes
        // through the picker dialogs.
        tvCompressThresholdValue.text = "${LlmConfig.getContextCompressThreshold(this)} 字符"
        tvCompressKeepTurnsValue.text = "${LlmConfig.getContextCompressKeepTurns(this)} 轮"

        switchVisionCaption.isChecked = LlmConfig.isVisionCaptionEnabled(this)
        // A blank vision URL, key or model shows the matching inherit label. A non-blank key is
        // masked like the main key.
        tvVisionBaseUrlValue.text = LlmConfig.getVisionBaseUrl(this).ifBlank { "继承主接口地址" }
        tvVisionApiKeyValue.text = LlmConfig.getVisionApiKey(this).let { if (it.isBlank()) "继承主接口密钥" else maskApiKey(it) }
        tvVisionModelValue.text = LlmConfig.getVisionModel(this).ifBlank { "继承主接口模型" }
    }

    private fun getReasoningTitle(effort: Int): String {
        // Only the three effort constants have names. REASONING_OFF and any unknown value fall to
        // the off label.
        return when (effort) {
            LlmConfig.REASONING_LOW -> "低"; LlmConfig.REASONING_MEDIUM -> "中"; LlmConfig.REASONING_HIGH -> "高"
            else -> "关闭"
        }
    }

    private fun maskApiKey(key: String): String {
        // Keys of 8 characters or fewer are fully replaced by dots. Longer keys keep their first
        // and last 4 characters: a 20-character key shows 4 characters, 8 dots and 4 characters.
        if (key.length <= 8) return "••••••••"
        return key.take(4) + "••••••••" + key.takeLast(4)
    }

    // 主动获取 QQ 原生的主题模式并创建相匹配的 AlertDialog.Builder
    fun createThemedDialogBuilder(): AlertDialog.Builder {
        // Night mode is read again each time, so every dialog matches the host theme at the moment
        // it opens.
        val isNight = isNightMode()
        val themeId = if (isNight) {
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        } else {
            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        }
        return AlertDialog.Builder(this, themeId)
    }

    // 为弹窗设定圆角背景，并按主题为按钮着色
    fun showAndStylizeDialog(dialog: AlertDialog) {
        val isNight = isNightMode()
        val dialogBg = Color.parseColor(if (isNight) "#242424" else "#FFFFFF")

        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(dialogBg)
        }
        // show must come first: getButton returns null until the dialog has been created, and show
        // creates it. The rounded background is then set on the live window.
        dialog.show()
        dialog.window?.setBackgroundDrawable(bg)

        val accentColor = Color.parseColor(if (isNight) "#38ACFF" else "#0099FF")
        val buttonTextColor = Color.parseColor(if (isNight) "#98989F" else "#8E8E93")

        // 确定与中性按钮用强调色，取消按钮用灰色
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(accentColor)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(buttonTextColor)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(accentColor)
    }

    /**
     * Lists the provider names with the current index pre-checked. Tapping a row closes the
     * dialog, and it saves only when the choice differs.
     */
    private fun showProviderPicker() {
        val presetNames = resources.getStringArray(R.array.provider_names).toList().toTypedArray<CharSequence>()
        val builder = createThemedDialogBuilder()
            .setTitle("选择服务商")
            .setSingleChoiceItems(presetNames, currentPreset) { dialog, which ->
                if (which != currentPreset) {
                    // The new index is saved before loadData runs, because loadData reads every
                    // preset-dependent value for currentPreset.
                    currentPreset = which
                    LlmConfig.setSelectedPreset(this, currentPreset)
                    loadData()
                }
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)

        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    private fun showBaseUrlDialog() {
        val isNight = isNightMode()
        // Only the custom preset has an editable base URL. Any other preset shows its fixed
        // default from PresetRegistry and returns without an input field.
        if (currentPreset != PresetRegistry.CUSTOM) {
            val presetNames = resources.getStringArray(R.array.provider_names)
            val presetName = presetNames.getOrNull(currentPreset) ?: "当前服务商"
            val defaultBaseUrl = PresetRegistry.getPresetBaseUrl(currentPreset)
            val builder = createThemedDialogBuilder()
                .setTitle("接口地址")
                .setMessage("当前服务商 [$presetName] 使用官方默认接口：\n\n$defaultBaseUrl\n\n如需自定义接口地址，请在服务商中切换为「自定义接口」。")
                .setPositiveButton("我知道了", null)
            val dialog = builder.create()
            showAndStylizeDialog(dialog)
            return
        }

        // getCustomBaseUrl takes no preset, so one custom URL is kept for the custom preset.
        val current = LlmConfig.getCustomBaseUrl(this)
        val input = EditText(this)
        input.hint = "例如：https://api.openai.com/v1"
        input.setText(current)
        input.setSelection(input.text.length)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI

        // 适配深浅色主题
        input.setTextColor(Color.parseColor(if (isNight) "#EBEBF5" else "#1F1F1F"))
        input.setHintTextColor(Color.parseColor(if (isNight) "#636366" else "#BCBCC0"))
        // This padding is in raw pixels, not dp, so its size on screen varies with density, unlike
        // the dp-based padding used elsewhere.
        input.setPadding(48, 36, 48, 36)

        val builder = createThemedDialogBuilder()
            .setTitle("设置自定义接口地址")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val newVal = input.text.toString().trim()
                // The trimmed text is saved even when it is empty. The row then shows
                // getEffectiveBaseUrl rather than the typed text, so it reflects what LlmConfig
                // resolves for this preset.
                LlmConfig.setCustomBaseUrl(this, newVal)
                tvBaseUrlValue.text = LlmConfig.getEffectiveBaseUrl(this, currentPreset)
            }
            .setNegativeButton("取消", null)

        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    /**
     * Edits the key for currentPreset only, so each provider keeps its own key.
     */
    private fun showApiKeyDialog() {
        val isNight = isNightMode()
        val current = LlmConfig.getApiKey(this, currentPreset)
        val input = EditText(this)
        input.hint = "请输入 API 密钥"
        input.setText(current)
        input.setSelection(input.text.length)
        input.inputType = InputType.TYPE_CLASS_TEXT
        // Autofill is turned off for the key field. The input type is plain text, so the key is
        // visible while it is edited.
        input.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO

        // 适配深浅色主题
        input.setTextColor(Color.parseColor(if (isNight) "#EBEBF5" else "#1F1F1F"))
        input.setHintTextColor(Color.parseColor(if (isNight) "#636366" else "#BCBCC0"))
        input.setPadding(48, 36, 48, 36)

        val builder = createThemedDialogBuilder()
            .setTitle("设置 API 密钥")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val newVal = input.text.toString().trim()
                LlmConfig.setApiKey(this, currentPreset, newVal)
                // The label is built from the trimmed value just saved, with the same blank and
                // mask rules that loadData uses.
                tvApiKeyValue.text = if (newVal.isBlank()) "未配置" else maskApiKey(newVal)
            }
            .setNegativeButton("取消", null)

        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    /**
     * Edits the vision base URL. A blank value is stored as is, and the row then shows the inherit
     * label.
     */
    private fun showVisionBaseUrlDialog() {
        val isNight = isNightMode()
        val current = LlmConfig.getVisionBaseUrl(this)
        val input = EditText(this)
        input.hint = "留空则继承主接口地址"
        input.setText(current)
        input.setSelection(input.text.length)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI

        input.setTextColor(Color.parseColor(if (isNight) "#EBEBF5" else "#1F1F1F"))
        input.setHintTextColor(Color.parseColor(if (isNight) "#636366" else "#BCBCC0"))
        input.setPadding(48, 36, 48, 36)

        val builder = createThemedDialogBuilder()
            .setTitle("视觉接口地址")
            .setMessage("指定独立的视觉接口地址。若留空，则自动继承主接口地址。")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val newVal = input.text.toString().trim()
                LlmConfig.setVisionBaseUrl(this, newVal)
                // The label is derived from the text just saved rather than read back from
                // LlmConfig.
                tvVisionBaseUrlValue.text = newVal.ifBlank { "继承主接口地址" }
            }
            .setNegativeButton("取消", null)

        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    /**
     * Same flow as the main key dialog, but the key is not tied to a preset and blank means
     * inherit.
     */
    private fun showVisionApiKeyDialog() {
        val isNight = isNightMode()
        val current = LlmConfig.getVisionApiKey(this)
        val input = EditText(this)
        input.hint = "留空则继承主接口密钥"
        input.setText(current)
        input.setSelection(input.text.length)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO

        input.setTextColor(Color.parseColor(if (isNight) "#EBEBF5" else "#1F1F1F"))
        input.setHintTextColor(Color.parseColor(if (isNight) "#636366" else "#BCBCC0"))
        input.setPadding(48, 36, 48, 36)

        val builder = createThemedDialogBuilder()
            .setTitle("视觉 API 密钥")
            .setMessage("指定独立的视觉 API 密钥。若留空，则自动继承主接口密钥。")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val newVal = input.text.toString().trim()
                LlmConfig.setVisionApiKey(this, newVal)
                // A blank value shows the inherit label. Any other value is masked with the same
                // 4-dots-4 rule as the main key.
                tvVisionApiKeyValue.text = if (newVal.isBlank()) "继承主接口密钥" else maskApiKey(newVal)
            }
            .setNegativeButton("取消", null)

        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    /**
     * Edits the vision model name as free text. Trimming and blank-means-inherit follow the other
     * vision dialogs.
     */
    private fun showVisionModelDialog() {
        val isNight = isNightMode()
        val current = LlmConfig.getVisionModel(this)
        val input = EditText(this)
        input.hint = "留空则继承主接口模型"
        input.setText(current)
        input.setSelection(input.text.length)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL

        input.setTextColor(Color.parseColor(if (isNight) "#EBEBF5" else "#1F1F1F"))
        input.setHintTextColor(Color.parseColor(if (isNight) "#636366" else "#BCBCC0"))
        input.setPadding(48, 36, 48, 36)

        val builder = createThemedDialogBuilder()
            .setTitle("视觉模型")
            .setMessage("指定独立的视觉模型。若留空，则自动继承主接口模型。")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val newVal = input.text.toString().trim()
                LlmConfig.setVisionModel(this, newVal)
                tvVisionModelValue.text = newVal.ifBlank { "继承主接口模型" }
            }
            .setNegativeButton("取消", null)

        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    private fun showModelPicker() {
        // This callback only updates the label. Nothing in this method writes the model to
        // LlmConfig.
        AiModelPicker.show(this, currentPreset) { selectedModel ->
            tvModelValue.text = selectedModel
        }
    }

    private fun testApiConnection() {
        // A blank key stops early with a toast. The base URL and model are passed to the test
        // without being checked.
        val apiKey = LlmConfig.getApiKey(this, currentPreset)
        if (apiKey.isBlank()) {
            Toast.makeText(this, "请先填写 API 密钥", Toast.LENGTH_SHORT).show()
            return
        }
        val baseUrl = LlmConfig.getEffectiveBaseUrl(this, currentPreset)
        val model = LlmConfig.getModel(this, currentPreset)

        // The spinner and the neutral status are set before launch, so they show immediately on
        // the main thread.
        pbTest.visibility = View.VISIBLE
        tvTestStatus.text = "正在检测..."
        tvTestStatus.setTextColor(Color.parseColor("#8E8E93"))

        scope.launch {
            // testApiConnectionResult runs on Dispatchers.IO. Execution then resumes on Main, so
            // the lines below can update views.
            val testResponse = withContext(Dispatchers.IO) {
                testApiConnectionResult(baseUrl, apiKey, model)
            }
            pbTest.visibility = View.GONE
            // The result's isSuccess, durationMs and error fields drive the outcome. Success shows
            // the latency in green and a toast; failure shows red status and a dialog, with a null
            // error shown as unknown.
            if (testResponse.isSuccess) {
                tvTestStatus.text = "连通成功 (${testResponse.durationMs}ms)"
                tvTestStatus.setTextColor(Color.parseColor("#34C759"))
                Toast.makeText(this@AiSettingsActivity, "API 连通测试成功！响应延迟: ${testResponse.durationMs}ms", Toast.LENGTH_SHORT).show()
            } else {
                val errMsg = testResponse.error ?: "未知错误"
                tvTestStatus.text = "连通失败"
                tvTestStatus.setTextColor(Color.parseColor("#FF3B30"))
                
                val builder = createThemedDialogBuilder()
                    .setTitle("测试失败")
                    .setMessage("错误信息：$errMsg\n\n请检查 API 密钥、接口地址及网络连通性。")
                    .setPositiveButton("确定", null)
                val dialog = builder.create()
                showAndStylizeDialog(dialog)
            }
        }
    }

    /**
     * Builds the role list by hand instead of with setItems, so each row can carry its own
     * actions. Only custom roles get edit and delete buttons.
     */
    private fun showRoleSelectorDialog() {
        val isNight = isNightMode()
        val textPrimary = Color.parseColor(if (isNight) "#EBEBF5" else "#1F1F1F")
        val textSecondary = Color.parseColor("#8E8E93")
        val accentColor = Color.parseColor(if (isNight) "#38ACFF" else "#0099FF")

        val selectedRole = LlmConfig.getSelectedRole(this)
        val allRoles = LlmConfig.getAllRoles(this)

        val dialogLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }

        // Declared before the dialog exists so the row click handlers can dismiss it. It is
        // assigned just before show, and no row can be clicked before that.
        var currentDialog: AlertDialog? = null

        // 顶部：添加新角色按钮
        val btnAddRole = TextView(this).apply {
            text = "+ 添加新角色"
            textSize = 14f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(accentColor)
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(12))
            setOnClickListener {
                currentDialog?.dismiss()
                showRoleEditorDialog(null)
            }
        }
        dialogLayout.addView(btnAddRole)

        // 角色列表
        val scrollView = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            // A fixed 300 dp height keeps a long role list scrolling inside the dialog instead of
            // growing past the screen.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(300))
        }
        val listLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        allRoles.forEach { role ->
            val isSelected = role.id == selectedRole.id

            // Rows are matched to the selection by id, not name, so two roles with the same name
            // are still told apart. The selected row gets a tinted fill and an accent border.
            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                lp.bottomMargin = dp(8)
                layoutParams = lp
                
                val bg = GradientDrawable().apply {
                    setColor(if (isSelected) {
                        Color.parseColor(if (isNight) "#263238" else "#EDF6FF")
                    } else {
                        Color.parseColor(if (isNight) "#1C1C1E" else "#F5F6F8")
                    })
                    cornerRadius = dp(10).toFloat()
                    if (isSelected) setStroke(dp(1), accentColor)
                }
                background = bg
                setPadding(dp(12), dp(10), dp(12), dp(10))
            }

            // 左侧：角色名称和摘要
            val infoLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Width 0 with weight 1 makes the name and prompt block take whatever width the
                // action buttons leave.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // Selecting a role saves its id, updates the page label and closes the list.
                    // It applies to built-in and custom roles alike.
                    LlmConfig.setSelectedRoleId(this@AiSettingsActivity, role.id)
                    tvRoleValue.text = role.name
                    currentDialog?.dismiss()
                    Toast.makeText(this@AiSettingsActivity, "已切换为角色: ${role.name}", Toast.LENGTH_SHORT).show()
                }

                val tvName = TextView(this@AiSettingsActivity).apply {
                    text = role.name
                    textSize = 15f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    setTextColor(if (isSelected) accentColor else textPrimary)
                }
                val tvSummary = TextView(this@AiSettingsActivity).apply {
                    text = role.prompt
                    textSize = 12f
                    setTextColor(textSecondary)
                    // The prompt preview is cut to two lines with an ellipsis at the end, so long
                    // prompts do not stretch the row.
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, dp(3), 0, 0)
                }
                addView(tvName)
                addView(tvSummary)
            }
            rowLayout.addView(infoLayout)

            // Custom roles get edit and delete whether or not they are selected. A selected
            // built-in role gets the current tag instead, and a selected custom role is marked
            // only by its highlight.
            if (!role.isBuiltIn) {
                // 编辑按钮
                val btnEdit = TextView(this).apply {
                    text = "编辑"
                    textSize = 13f
                    setTextColor(accentColor)
                    setPadding(dp(8), dp(6), dp(8), dp(6))
                    setOnClickListener {
                        // Each action closes the list first. The delete confirmation reopens it
                        // afterwards; the editor does not.
                        currentDialog?.dismiss()
                        showRoleEditorDialog(role)
                    }
                }
                // 删除按钮
                val btnDel = TextView(this).apply {
                    text = "删除"
                    textSize = 13f
                    setTextColor(Color.parseColor("#FF3B30"))
                    setPadding(dp(8), dp(6), dp(8), dp(6))
                    setOnClickListener {
                        currentDialog?.dismiss()
                        showDeleteConfirmDialog(role)
                    }
                }
                rowLayout.addView(btnEdit)
                rowLayout.addView(btnDel)
            } else if (isSelected) {
                val tvCurrent = TextView(this).apply {
                    text = "当前"
                    textSize = 12f
                    setTextColor(accentColor)
                    setPadding(dp(6), dp(2), dp(6), dp(2))
                }
                rowLayout.addView(tvCurrent)
            }

            listLayout.addView(rowLayout)
        }

        scrollView.addView(listLayout)
        dialogLayout.addView(scrollView)

        val builder = createThemedDialogBuilder()
            .setTitle("角色")
            .setView(dialogLayout)
            .setNegativeButton("关闭", null)
        val dialog = builder.create()
        currentDialog = dialog
        showAndStylizeDialog(dialog)
    }

    /**
     * A null role means adding a new one. Otherwise the fields start with that role's name and
     * prompt, and its id is kept on save.
     */
    private fun showRoleEditorDialog(roleToEdit: Role?) {
        val isNight = isNightMode()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(10), dp(20), dp(10))
        }

        val tvNameLabel = TextView(this).apply {
            text = "角色名称"
            textSize = 13f
            setTextColor(Color.parseColor("#8E8E93"))
        }
        val etName = EditText(this).apply {
            hint = "例如：毒舌损友、英汉翻译家"
            setText(roleToEdit?.name ?: "")
            inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(if (isNight) Color.parseColor("#EBEBF5") else Color.parseColor("#1F1F1F"))
            setHintTextColor(if (isNight) Color.parseColor("#636366") else Color.parseColor("#BCBCC0"))
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }

        val tvPromptLabel = TextView(this).apply {
            text = "人设提示词"
            textSize = 13f
            setTextColor(Color.parseColor("#8E8E93"))
            setPadding(0, dp(12), 0, 0)
        }
        val etPrompt = EditText(this).apply {
            hint = "详细描述该角色的性格、语气规范与回复习惯..."
            setText(roleToEdit?.prompt ?: "")
            // At least four lines tall, with text aligned to the top-left, so the prompt reads
            // like a multi-line field.
            setMinLines(4)
            gravity = Gravity.TOP or Gravity.START
            setTextColor(if (isNight) Color.parseColor("#EBEBF5") else Color.parseColor("#1F1F1F"))
            setHintTextColor(if (isNight) Color.parseColor("#636366") else Color.parseColor("#BCBCC0"))
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }

        layout.addView(tvNameLabel)
        layout.addView(etName)
        layout.addView(tvPromptLabel)
        layout.addView(etPrompt)

        val builder = createThemedDialogBuilder()
            .setTitle(if (roleToEdit == null) "添加新角色" else "编辑角色")
            .setView(layout)
            .setPositiveButton("保存") { _, _ ->
                val name = etName.text.toString().trim()
                val prompt = etPrompt.text.toString().trim()
                // The dialog closes whichever branch runs. An empty name or prompt only shows a
                // toast, and the typed text is not kept.
                if (name.isBlank()) {
                    Toast.makeText(this, "角色名称不能为空", Toast.LENGTH_SHORT).show()
                } else if (prompt.isBlank()) {
                    Toast.makeText(this, "人设提示词不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    // New roles get the current time in milliseconds as their id. An edited role
                    // keeps its old id, so saveCustomRole receives the same id again.
                    val role = Role(
                        id = roleToEdit?.id ?: System.currentTimeMillis().toString(),
                        name = name,
                        prompt = prompt,
                        isBuiltIn = false
                    )
                    LlmConfig.saveCustomRole(this, role)
                    // Saving also makes this role the selected one and updates the page label to
                    // match.
                    LlmConfig.setSelectedRoleId(this, role.id)
                    tvRoleValue.text = role.name
                    Toast.makeText(this, "已保存角色: $name", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)

        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    /**
     * Confirms a delete. Both buttons reopen the role list, so the user returns to a list that
     * reflects the result.
     */
    private fun showDeleteConfirmDialog(role: Role) {
        val builder = createThemedDialogBuilder()
            .setTitle("删除角色")
            .setMessage("确定要删除角色「${role.name}」吗？此操作无法撤销。")
            .setPositiveButton("删除") { _, _ ->
                LlmConfig.deleteCustomRole(this, role.id)
                // The label is read back from getSelectedRole rather than left as it was, so if
                // the deleted role was selected, it shows whatever LlmConfig returns now.
                tvRoleValue.text = LlmConfig.getSelectedRole(this).name
                Toast.makeText(this, "已删除角色「${role.name}」", Toast.LENGTH_SHORT).show()
                // The list is rebuilt from LlmConfig, so the deleted row no longer appears.
                showRoleSelectorDialog() // 重新打开列表
            }
            .setNegativeButton("取消") { _, _ ->
                showRoleSelectorDialog()
            }
        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    private fun showReasoningPicker() {
        // options and values are parallel arrays. The tapped index picks both the stored constant
        // and the label text.
        val options = arrayOf("关闭", "低", "中", "高")
        val values = intArrayOf(LlmConfig.REASONING_OFF, LlmConfig.REASONING_LOW, LlmConfig.REASONING_MEDIUM, LlmConfig.REASONING_HIGH)
        val current = LlmConfig.getReasoningEffort(this)
        // An unknown stored effort gives indexOf -1, which is raised to 0, so the off option is
        // pre-checked.
        val checkedIndex = values.indexOf(current).coerceAtLeast(0)

        val builder = createThemedDialogBuilder()
            .setTitle("推理")
            .setSingleChoiceItems(options, checkedIndex) { dialog, which ->
                val selectedValue = values[which]
                LlmConfig.setReasoningEffort(this, selectedValue)
                tvReasoningValue.text = options[which]
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    /**
     * Lets the user type an exact context count. It saves only after parsing and a range check,
     * and otherwise shows a toast.
     */
    private fun showContextCountInputDialog() {
        val current = LlmConfig.getContextCount(this)
        val input = EditText(this)
        // TYPE_CLASS_NUMBER accepts digits only, so negatives cannot be typed. Input too long for
        // an Int makes toIntOrNull return null and is rejected.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(current.toString())
        input.setSelection(input.text.length)
        
        val isNight = isNightMode()
        input.setTextColor(Color.parseColor(if (isNight) "#EBEBF5" else "#1A1A1A"))
        input.setHintTextColor(Color.parseColor(if (isNight) "#636366" else "#C7C7CC"))
        input.hint = "0~1000 (0为关闭)"

        val container = FrameLayout(this).apply { 
            setPadding(dp(20), dp(12), dp(20), dp(12))
            addView(input)
        }

        val builder = createThemedDialogBuilder()
            .setTitle("设置上下文条数")
            .setMessage("请输入 0 到 1000 之间的整数（输入 0 表示完全关闭上下文附带）：")
            .setView(container)
            .setPositiveButton("确定") { _, _ ->
                val newValText = input.text.toString().trim()
                val newVal = newValText.toIntOrNull()
                // The range comes from LlmConfig.MAX_CONTEXT_COUNT, while the message and toast
                // texts say 1000. They match only while that constant is 1000.
                if (newVal != null && newVal in 0..LlmConfig.MAX_CONTEXT_COUNT) {
                    LlmConfig.setContextCount(this, newVal)
                    // Setting progress in code fires onProgressChanged with fromUser false, which
                    // also rewrites the label. SeekBar clamps the bar to its own max if that is
                    // lower than newVal.
                    sbContextCount.progress = newVal
                    tvContextCountValue.text = if (newVal == 0) "已关闭" else "$newVal 条"
                    Toast.makeText(this, "上下文条数已更新为 $newVal 条", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "请输入 0~1000 范围内的有效整数", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)

        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    private fun showCompressThresholdPicker() {
        val options = arrayOf("1000 字符", "2000 字符", "4000 字符", "8000 字符", "15000 字符", "自定义")
        // -1 marks the custom option and is never stored. Choosing it opens the number dialog
        // instead.
        val values = intArrayOf(1_000, 2_000, 4_000, 8_000, 15_000, -1)
        val currentValue = LlmConfig.getContextCompressThreshold(this)
        // A stored value not among the presets, for example a custom 3000, pre-checks the custom
        // option at index 5.
        val checkedIndex = values.indexOf(currentValue).let { if (it >= 0) it else 5 }
        val builder = createThemedDialogBuilder()
            .setTitle("选择压缩触发阈值")
            .setSingleChoiceItems(options, checkedIndex) { dialog, which ->
                dialog.dismiss()
                // The picker is dismissed before the custom dialog opens, so the two are not
                // stacked.
                val selected = values[which]
                if (selected == -1) {
                    showCustomCompressThresholdDialog()
                } else {
                    LlmConfig.setContextCompressThreshold(this, selected)
                    tvCompressThresholdValue.text = "$selected 字符"
                }
            }
            .setNegativeButton("取消", null)
        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    /**
     * Edits the threshold as free digits. It saves only values from 500 to 100000, and anything
     * else shows a toast without saving.
     */
    private fun showCustomCompressThresholdDialog() {
        val current = LlmConfig.getContextCompressThreshold(this)
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(current.toString())
        input.setSelection(input.text.length)
        val isNight = isNightMode()
        input.setTextColor(Color.parseColor(if (isNight) "#EBEBF5" else "#1A1A1A"))
        input.setHintTextColor(Color.parseColor(if (isNight) "#636366" else "#C7C7CC"))
        input.hint = "500~100000"
        val container = FrameLayout(this).apply {
            setPadding(dp(20), dp(12), dp(20), dp(12))
            addView(input)
        }
        val builder = createThemedDialogBuilder()
            .setTitle("自定义压缩阈值")
            .setMessage("请输入未压缩历史触发自动提炼的字符数阈值（500 ~ 100000）：")
            .setView(container)
            .setPositiveButton("确定") { _, _ ->
                val newVal = input.text.toString().trim().toIntOrNull()
                // Bounds are inclusive: 500 and 100000 are accepted, 499 and 100001 are rejected,
                // and empty input parses to null.
                if (newVal != null && newVal in 500..100000) {
                    LlmConfig.setContextCompressThreshold(this, newVal)
                    tvCompressThresholdValue.text = "$newVal 字符"
                } else {
                    Toast.makeText(this, "请输入 500~100000 之间的有效数字", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    /**
     * Offers fixed turn counts only. There is no custom entry, unlike the threshold picker.
     */
    private fun showCompressKeepTurnsPicker() {
        val options = arrayOf("2 轮", "3 轮", "5 轮", "8 轮", "10 轮", "15 轮")
        val values = intArrayOf(2, 3, 5, 8, 10, 15)
        val currentValue = LlmConfig.getContextCompressKeepTurns(this)
        // An unknown stored count, for example 4, pre-checks 5 turns at index 2, but nothing is
        // saved until a row is tapped.
        val checkedIndex = values.indexOf(currentValue).let { if (it >= 0) it else 2 }
        val builder = createThemedDialogBuilder()
            .setTitle("选择压缩保留最新轮数")
            .setSingleChoiceItems(options, checkedIndex) { dialog, which ->
                val selected = values[which]
                LlmConfig.setContextCompressKeepTurns(this, selected)
                tvCompressKeepTurnsValue.text = "$selected 轮"
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    // ================= 会话记忆管理器交互面板 =================

    fun showSessionManagerDialog() {
        // Loads every session on Dispatchers.IO and then builds the dialog on Main. The list is
        // loaded again on each call, so returning from details or a confirmation shows fresh data.
        scope.launch {
            val summaryList = withContext(Dispatchers.IO) { loadAllSessions(this@AiSettingsActivity) }
            // With no sessions, only an information dialog is shown, and return@launch ends the
            // coroutine before the list dialog is built.
            if (summaryList.isEmpty()) {
                val builder = createThemedDialogBuilder()
                    .setTitle("会话记忆管理")
                    .setMessage("当前数据库中暂无任何已持久化的会话记忆数据。\n当在群聊或私聊中使用 AI 生成并发送回复后，系统将自动建立并累积对应会话的记忆。")
                    .setPositiveButton("知道了", null)
                val dialog = builder.create()
                showAndStylizeDialog(dialog)
                return@launch
            }

            // Each title shows a group or private tag, the session title, the summary length in
            // characters and the turn count. Any type other than SCENE_GROUP is labelled private.
            val titles = summaryList.map { item ->
                val typeTag = if (item.sessionType == SessionMemoryManager.SCENE_GROUP) "[群聊]" else "[私聊]"
                val extraInfo = if (item.summary.isBlank()) "无长期提要" else "提要: ${item.summary.length}字"
                "$typeTag ${item.sessionTitle}\n$extraInfo | 历史: ${item.turnCount}轮"
            }.toTypedArray<CharSequence>()

            // Tapping a row uses which to index summaryList, which matches because titles was
            // mapped from that list in order. Clear-all goes to a confirmation first.
            val builder = createThemedDialogBuilder()
                .setTitle("会话记忆列表 (共 ${summaryList.size} 个)")
                .setItems(titles) { _, which ->
                    val targetItem = summaryList[which]
                    // Launched in scope, so the call is cancelled if the activity is destroyed
                    // while it runs.
                    scope.launch {
                        showChosenSession(this@AiSettingsActivity, targetItem)
                    }
                }
                .setNeutralButton("清空全部") { _, _ ->
                    showClearAllSessionsConfirmDialog()
                }
                .setNegativeButton("关闭", null)
            val dialog = builder.create()
            showAndStylizeDialog(dialog)
        }
    }

    /**
     * Summarizes one session: its id, title, type, summary and at most the last 3 turns. Each
     * question and answer is cut to 30 characters, and "..." is added even when nothing was cut.
     */
    fun showSessionDetailDialog(session: SessionMemory) {
        val typeStr = if (session.sessionType == SessionMemoryManager.SCENE_GROUP) "群聊" else "私聊"
        val summaryStr = session.summary.ifBlank { "(暂无浓缩长期记忆提要)" }
        val recentTurnsStr = if (session.turns.isEmpty()) {
            "(暂无未归档历史对白)"
        } else {
            // takeLast(3) keeps the newest turns in their original order. Fewer than three turns
            // are all shown.
            session.turns.takeLast(3).joinToString("\n") { turn ->
                "• 问: ${turn.userPrompt.take(30)}...\n  答: ${turn.assistantReply.take(30)}..."
            }
        }
        // The header reports the full turn count, session.turns.size, even though only up to three
        // turns are listed below it.
        val msg = "【会话标识】${session.sessionId}\n" +
                  "【会话名称】${session.sessionTitle} ($typeStr)\n\n" +
                  "【长期事实记忆提要】\n$summaryStr\n\n" +
                  "【最近对白记录 (共${session.turns.size}轮)】\n$recentTurnsStr"

        // Delete runs in scope, and Close reopens the session list, so the user can move between
        // details and the list.
        val builder = createThemedDialogBuilder()
            .setTitle("会话记忆详情")
            .setMessage(msg)
            .setPositiveButton("删除该会话记忆") { _, _ ->
                scope.launch {
                    // deleteSessionAndNotify receives the whole SessionMemory, not just its id.
                    deleteSessionAndNotify(this@AiSettingsActivity, session)
                }
            }
            .setNegativeButton("关闭") { _, _ ->
                showSessionManagerDialog()
            }
        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

    /**
     * Confirms clearing every session. Cancel reopens the list, while confirm hands the work to
     * clearAllSessionsAndNotify in scope.
     */
    private fun showClearAllSessionsConfirmDialog() {
        val builder = createThemedDialogBuilder()
            .setTitle("清空全部记忆")
            .setMessage("确定要清空所有群聊与私聊的长期记忆与对话历史数据吗？\n此操作将重置全部已沉淀的记忆提要且不可恢复。")
            .setPositiveButton("确认清空") { _, _ ->
                scope.launch {
                    // Launched in scope, so the clear call is tied to this activity's lifetime and
                    // cancelled in onDestroy.
                    clearAllSessionsAndNotify(this@AiSettingsActivity)
                }
            }
            .setNegativeButton("取消") { _, _ ->
                showSessionManagerDialog()
            }
        val dialog = builder.create()
        showAndStylizeDialog(dialog)
    }

}
