/*
 * Adds an extra "QAI" entry at the front of the long-press menu of chat messages in the host app
 * through Xposed hooks, and when the entry is picked, turns the message into a tagged prompt and
 * opens AiReplyBottomSheetDialog with it. init resolves the host classes and methods by reflection
 * and hooks every BaseContentComponent constructor. The first time each concrete subclass is
 * built, it hooks that subclass's menu-list method so the method returns a copy with the new entry
 * prepended. The entry's click handler calls extractMessagePayload, which gathers the message
 * record, text, image files, quoted images and earlier messages through the reflective helpers
 * below and assembles the prompt sections. Nearly every lookup goes through getFieldValueRecursive
 * and extractMsgRecord, and most failures yield null or an empty result instead of an exception.
 * The only state kept between calls is the set of already hooked classes held in init's closure.
 */
package io.github.brasaza.qai.hook

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import io.github.libxposed.api.XposedInterface
import io.github.brasaza.qai.llm.config.LlmConfig
import io.github.brasaza.qai.llm.memory.SessionMemoryManager
import io.github.brasaza.qai.ui.AiReplyBottomSheetDialog
import java.io.File
import java.lang.reflect.Modifier
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

/**
 * Apart from two constants this object holds no fields. The set of hooked classes lives in the
 * closure created by init, so a second init call would start with a fresh, empty set and request
 * all hooks again.
 */
object AioMenuHook {
    private const val TAG = "QAI_Menu"

    /**
     * Passed to CustomMenuHelper.createMenuItem as the id of the injected entry; nothing else in
     * this object reads it.
     */
    private const val MENU_ID_AI = 2131462280

    /**
     * Each of the four reflective lookups below must succeed before any hook is installed. The
     * first one that fails logs an error and returns, so on a host build that lacks one of them
     * the menu stays unchanged instead of failing later inside a hook.
     */
    fun init(xposed: XposedInterface, classLoader: ClassLoader) {
        // 1. 解析 BaseContentComponent 类
        val baseComponentClass = try {
            // Catching Throwable instead of only ClassNotFoundException also turns linkage errors
            // raised while loading into null.
            classLoader.loadClass("com.tencent.mobileqq.aio.msglist.holder.component.BaseContentComponent")
        } catch (e: Throwable) {
            null
        }
        if (baseComponentClass == null) {
            Log.e(TAG, "BaseContentComponent not found")
            return
        }

        // 2. 解析 AIOMsgItem 类
        val aioMsgItemClz = try {
            classLoader.loadClass("com.tencent.mobileqq.aio.msg.AIOMsgItem")
        } catch (e: Throwable) {
            null
        }
        if (aioMsgItemClz == null) {
            Log.e(TAG, "AIOMsgItem not found")
            return
        }

        // 3. 找到返回 AIOMsgItem 的无参方法（用于获取原生 AIOMsgItem 实例）
        val getMsgMethod = baseComponentClass.declaredMethods.firstOrNull {
            it.returnType == aioMsgItemClz && it.parameterTypes.isEmpty()
        }
        if (getMsgMethod == null) {
            Log.e(TAG, "getMsgMethod not found")
            return
        }
        // Set once here so the same Method object can be invoked on any component later, from
        // every menu hook, even when the method is not public.
        getMsgMethod.isAccessible = true

        // 4. 找到返回菜单列表的抽象无参方法
        val menuListMethod = baseComponentClass.declaredMethods.firstOrNull { Modifier.isAbstract(it.modifiers) && List::class.java.isAssignableFrom(it.returnType) && it.parameterTypes.isEmpty() }
        if (menuListMethod == null) {
            Log.e(TAG, "menuListMethod not found")
            return
        }

        // 5. 动态 Hook 所有构造函数
        val hookedClasses = mutableSetOf<Class<*>>()
        // All declared constructors are hooked because a subclass constructor may chain into any
        // of them; whichever one runs, the class check below happens once per instance.
        baseComponentClass.declaredConstructors.forEach { ctor ->
            xposed.hook(ctor).intercept { chain ->
                val componentObj = chain.proceed() // 初始化原始对象
                val thisObj = chain.thisObject ?: return@intercept componentObj
                val realClz = thisObj.javaClass

                if (!hookedClasses.add(realClz)) return@intercept componentObj

                // Hook 每一个实现类的菜单列表方法
                val realMenuListMethod = try {
                    // getMethod looks up public methods, inherited ones included, by name with no
                    // parameter types, which matches the zero-argument override. If no such method
                    // is public it throws, the result is null, and this class stays in
                    // hookedClasses without a menu hook.
                    realClz.getMethod(menuListMethod.name)
                } catch (e: Throwable) {
                    null
                }
                if (realMenuListMethod != null) {
                    // This interceptor runs every time the host asks a component of this class for
                    // its menu entries, so everything below executes once per menu opening.
                    xposed.hook(realMenuListMethod).intercept { m ->
                        val list = m.proceed() as? MutableList<*>
                        if (list != null && list.isNotEmpty()) {
                            // 检查是否已经注册过该 AI 菜单，防止重复注入
                            val alreadyExists = list.any {
                                val title = try {
                                    val titleMethod = it!!.javaClass.methods.firstOrNull { method -> method.returnType == String::class.java && method.parameterTypes.isEmpty() }
                                    titleMethod?.invoke(it) as? String
                                } catch (e: Throwable) {
                                    null
                                }
                                title == "QAI" || title == "询问 AI"
                            }
                            if (alreadyExists) {
                                return@intercept list
                            }

                            // The component whose menu is being built; it is passed later to
                            // extractMessagePayload to reach its view and the loaded message list.
                            val menuOwner = m.thisObject
                            if (menuOwner != null) {
                                // Uses the method resolved in step 3 to get the message this
                                // component shows. This object is given to the menu item, the
                                // payload builder, extractContact and the dialog.
                                val thisAIOMsgItem = getMsgMethod.invoke(menuOwner)
                                val activity = AioInputHelper.getCurrentActivity()

                                // Both values are needed: the message for the payload, and the
                                // Activity for creating the entry, showing toasts and showing the
                                // dialog. If either is null, only a warning is logged and the
                                // original list is returned.
                                if (thisAIOMsgItem != null && activity != null) {
                                    try {
                                        // 以首个菜单项的父类作为新菜单项的类型
                                        val firstItem = list[0]!!
                                        // The new entry is built from the first entry's superclass
                                        // so it shares that entry's base type; the entry's own
                                        // class is used only when getSuperclass returns null.
                                        val targetItemClz = firstItem.javaClass.superclass ?: firstItem.javaClass

                                        // ========== 精准定位并封装“回复”/“引用”按钮的执行逻辑 ==========
                                        var replyActionCallback: (() -> Unit)? = null
                                        // Holds the first entry whose resolved label marks it as
                                        // the reply or quote action. The loop breaks on the first
                                        // match, so later matches are ignored.
                                        var replyItemFound: Any? = null
                                        for (oldItem in list) {
                                            // The label is resolved in three stages, stopping at
                                            // the first non-null result: the zero-argument String
                                            // method named h, then any other zero-argument String
                                            // method, then toString. An exception in either of the
                                            // first two stages just moves on to the next stage.
                                            var titleStr: String? = try {
                                                // 菜单条目的标题通过 h() 获取
                                                val hMethod = oldItem!!.javaClass.methods.firstOrNull {
                                                    it.name == "h" && it.returnType == String::class.java && it.parameterTypes.isEmpty()
                                                }
                                                hMethod?.invoke(oldItem) as? String
                                            } catch (e: Throwable) {
                                                null
                                            }

                                            if (titleStr == null) {
                                                // 遍历该对象的所有方法寻找返回 String 的 title 提取方法
                                                titleStr = try {
                                                    var found: String? = null
                                                    // Public and declared methods are concatenated, so
                                                    // some methods appear twice. Every candidate,
                                                    // private ones included, is invoked until one
                                                    // returns a non-null String; toString is excluded
                                                    // here because it is kept as the last stage.
                                                    for (method in oldItem!!.javaClass.methods + oldItem.javaClass.declaredMethods) {
                                                        if (method.returnType == String::class.java && method.parameterTypes.isEmpty() && method.name != "toString") {
                                                            method.isAccessible = true
                                                            val res = method.invoke(oldItem) as? String
                                                            if (res != null) {
                                                                found = res
                                                                break
                                                            }
                                                        }
                                                    }
                                                    found
                                                } catch (e: Throwable) {
                                                    null
                                                }
                                            }
                                            if (titleStr == null) {
                                                // toString gives a String, so titleStr is non-null
                                                // from here on and the contains checks below need no
                                                // null test.
                                                titleStr = oldItem!!.toString()
                                            }

                                            // Exact equality covers a plain label, and the
                                            // contains checks cover a toString dump. For example,
                                            // a string such as Item(title='回复', id=3) matches
                                            // through its title='回复' part.
                                            if (titleStr == "回复" || titleStr == "引用" || titleStr.contains("title='回复'") || titleStr.contains("title='引用'")) {
                                                replyItemFound = oldItem
                                                break
                                            }
                                        }

                                        if (replyItemFound != null) {
                                            // Copied into a val so the lambda captures a stable
                                            // non-null reference instead of the mutable local.
                                            val itemToClick = replyItemFound
                                            // The callback calls, on the matched entry, the
                                            // first void zero-argument method of targetItemClz
                                            // that Object does not declare. It stays null when
                                            // no reply entry was found, so the dialog receives
                                            // null.
                                            replyActionCallback = {
                                                try {
                                                    // 寻找可被无参数触发的执行动作方法
                                                    // 1. 优先从 targetItemClz 的公开方法中查找入口方法（不含 Object 的 notify/wait）
                                                    var actionMethod = targetItemClz.methods.firstOrNull {
                                                        // This search runs on every call of the callback,
                                                        // not when the menu is built. The public list
                                                        // includes inherited methods, while the fallback
                                                        // below also reaches private and protected ones,
                                                        // hence the isAccessible call.
                                                        it.returnType == Void.TYPE && it.parameterTypes.isEmpty() && it.declaringClass != Any::class.java
                                                    }
                                                    // 2. 找不到时再从其声明的方法中查找
                                                    if (actionMethod == null) {
                                                        actionMethod = targetItemClz.declaredMethods.firstOrNull {
                                                            it.returnType == Void.TYPE && it.parameterTypes.isEmpty()
                                                        }
                                                    }
                                                    if (actionMethod != null) {
                                                        actionMethod.isAccessible = true
                                                        // The method comes from targetItemClz but is invoked
                                                        // on the matched reply entry. If that entry is not
                                                        // an instance of the method's declaring class,
                                                        // invoke throws and the error is only logged.
                                                        actionMethod.invoke(itemToClick)
                                                        Log.i(TAG, "Successfully invoked reply item click method: ${actionMethod.name}")
                                                    }
                                                } catch (e: Throwable) {
                                                    Log.e(TAG, "Failed to invoke reply item action", e)
                                                }
                                            }
                                        } else {
                                            // With no reply entry the callback stays null, and the
                                            // dialog is given null for it.
                                            Log.w(TAG, "Reply item not found in originalList of size ${list.size}")
                                        }

                                        // 创建本模块专属的单一自定义菜单项 QAI
                                        val newMenu = CustomMenuHelper.createMenuItem(
                                            activity,
                                            targetItemClz,
                                            aioMsgItemClz,
                                            thisAIOMsgItem,
                                            "QAI",
                                            MENU_ID_AI
                                        ) {
                                            // Runs when the QAI entry is clicked. The payload is
                                            // built on the thread that calls this lambda, and only
                                            // the toast and the dialog are posted with
                                            // runOnUiThread. menuOwner and thisAIOMsgItem are
                                            // captured from the menu-building call, so the click
                                            // uses the message whose menu was opened.
                                            val payloadData = extractMessagePayload(activity, menuOwner, thisAIOMsgItem)
                                            if (payloadData.text.isBlank() && payloadData.imagePaths.isEmpty()) {
                                                activity.runOnUiThread {
                                                    Toast.makeText(activity, "未获取到该消息的文本或图片内容", Toast.LENGTH_SHORT).show()
                                                }
                                            } else {
                                                activity.runOnUiThread {
                                                    // The contact is resolved on the UI thread right
                                                    // before the dialog is built, from the same message
                                                    // object.
                                                    val contact = extractContact(thisAIOMsgItem)
                                                    val aiDialog = AiReplyBottomSheetDialog(
                                                        activity,
                                                        payloadData.text,
                                                        payloadData.imagePaths,
                                                        replyActionCallback,
                                                        contact,
                                                        thisAIOMsgItem,
                                                        payloadData.sessionId,
                                                        payloadData.sessionTitle,
                                                        payloadData.sessionType
                                                    )
                                                    aiDialog.show()
                                                }
                                            }
                                        }

                                        // 创建一个新的 ArrayList，将 "QAI" 单项条目安插在首位
                                        val modifiedList = ArrayList<Any?>(list.size + 1).apply {
                                            add(newMenu)
                                            addAll(list)
                                        }
                                        Log.i(TAG, "Successfully injected single QAI menu item")
                                        return@intercept modifiedList
                                    } catch (t: Throwable) {
                                        // Any failure while locating the reply entry or creating
                                        // the menu item lands here. The original list is then
                                        // returned below, so such an error leaves the host's own
                                        // entries as they were.
                                        Log.e(TAG, "Failed to create or inject custom menu item", t)
                                    }
                                } else {
                                    Log.w(TAG, "Cannot inject menu: msgItem=$thisAIOMsgItem, activity=$activity")
                                }
                            }
                        }
                        // Reached when injection was skipped or failed; the list from proceed is
                        // returned as is.
                        list
                    }
                }
                // The constructed object is returned unchanged; this hook only uses the instance
                // to learn its runtime class.
                componentObj
            }
        }
    }

    /**
     * Builds the MessagePayload for one message. Its text is a prompt made of a system_context
     * section, an optional chat_history section, a target_message section and an optional
     * visual_context section, and its imagePaths hold up to five existing image files. Images from
     * earlier messages are numbered first, and the target's own and quoted images continue the
     * numbering, so every [图片 #n] tag in the text has a line in visual_context. The session id,
     * title and type come from the record's chatType, peerUid and peerName.
     */
    private fun extractMessagePayload(context: Context, component: Any?, msgItem: Any): MessagePayload {
        val msgRecord = extractMsgRecord(msgItem)
        var hasElements = false
        var hasPicElement = false
        if (msgRecord != null) {
            // elements is the per-message list that all the element-based helpers below walk.
            val elements = getFieldValueRecursive(msgRecord, "elements") as? List<*>
            Log.d(TAG, "msgRecord: ${msgRecord::class.java.name}, elements.size=${elements?.size}")
            if (elements != null && elements.isNotEmpty()) {
                hasElements = true
                elements.forEach { elem ->
                    if (elem != null) {
                        val type = getFieldValueRecursive(elem, "elementType") as? Int
                        val picElement = getFieldValueRecursive(elem, "picElement")
                        // An elementType of 2 or a non-null picElement field marks the element as
                        // a picture; either signal alone is enough.
                        if (type == 2 || picElement != null) {
                            hasPicElement = true
                        }
                    }
                }
            }
        }
        // 有元素时以是否含图片元素为准，否则根据组件类名判断
        val isImageCandidate = if (hasElements) {
            hasPicElement
        } else {
            val compName = component?.javaClass?.name?.lowercase() ?: ""
            (compName.contains("pic") || compName.contains("image")) &&
                !compName.contains("text") && !compName.contains("reply") && !compName.contains("bubble")
        }

        // 1. 尝试获取消息原始缓存路径
        val imagePaths = extractPicPathsFromMsgItem(msgItem).toMutableList()

        // 2. 如果没有找到缓冲路径，尝试使用 View Fallback
        if (imagePaths.isEmpty() && isImageCandidate && component != null) {
            imagePaths.addAll(extractImagesFromComponent(context, component))
        }

        // The currently loaded message list, or null; here it is used only to resolve the quoted
        // message.
        val allMsgList = component?.let { findMessageListFromComponent(it) }

        val quotedImagePaths = mutableListOf<String>()
        if (allMsgList != null && msgRecord != null) {
            val elements = getFieldValueRecursive(msgRecord, "elements") as? List<*>
            // The first element that carries a non-null replyElement field is used. Only a quoted
            // message that is still in the loaded list can contribute its image files.
            val replyElem = elements?.firstNotNullOfOrNull { elem ->
                elem?.let { getFieldValueRecursive(it, "replyElement") }
            }
            if (replyElem != null) {
                val quotedItem = findQuotedMessageItem(allMsgList, replyElem)
                if (quotedItem != null) {
                    quotedImagePaths.addAll(extractPicPathsFromMsgItem(quotedItem))
                }
            }
        }

        // Resolved with the same rules as the sender names in chat_history, so the target line and
        // the history lines name the same person the same way.
        val targetSenderName = extractSenderName(msgItem, msgRecord)

        // 3. 主消息结构化正文文本
        val rawMsgText = extractStructuredTextFromMsgItem(msgItem)?.trim().orEmpty()

        // A count of zero or below, or a missing component, skips history entirely. In that case
        // the empty ContextHistory makes image numbering start at 1.
        val contextCount = LlmConfig.getContextCount(context)
        val contextData = if (contextCount > 0 && component != null) {
            extractContextHistory(context, component, msgItem, contextCount)
        } else {
            ContextHistory(emptyList(), emptyList(), emptyList())
        }

        val sessionScene = extractSessionScene(context, msgItem, msgRecord)

        // chatType is read from the record when there is one, otherwise from the item itself, and
        // defaults to 1 when it is absent or not an Int.
        val chatType = getFieldValueRecursive(msgRecord ?: msgItem, "chatType") as? Int ?: 1
        val peerUid = getFieldValueRecursive(msgRecord ?: msgItem, "peerUid") as? String ?: ""
        // Only chatType 2 counts as a group; every other value, 3 included, gets the friend scene
        // and prefix. For example, chatType 2 with peerUid u1 gives the id group_u1, and chatType
        // 1 with the same uid gives friend_u1.
        val typeStr = if (chatType == 2) SessionMemoryManager.SCENE_GROUP else SessionMemoryManager.SCENE_FRIEND
        val sessionId = (if (chatType == 2) "group_" else "friend_") + peerUid
        val peerName = getFieldValueRecursive(msgRecord ?: msgItem, "peerName") as? String
        var finalTitle = peerName?.trim().orEmpty()
        // The session title uses the same rule as extractSessionScene: peerName first, then the
        // Activity title unless it is blank or equals the excluded app title, and finally the
        // session id itself.
        if (finalTitle.isBlank() && context is Activity) {
            val actTitle = context.title?.toString()?.trim().orEmpty()
            if (actTitle.isNotBlank() && actTitle != "QQ") {
                finalTitle = actTitle
            }
        }
        if (finalTitle.isBlank()) finalTitle = sessionId

        val calendar = Calendar.getInstance()
        // Minute-precision local time followed by the short weekday name in parentheses, both in
        // the device's default locale and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm (E)", Locale.getDefault())
        val currentTimeStr = sdf.format(calendar.time)

        val allImageInfos = mutableListOf<ImageOriginInfo>()
        allImageInfos.addAll(contextData.imageInfos)
        // Continues after the history images: with two tagged images in chat_history, the first
        // image of the target message becomes #3.
        var globalImageIndex = contextData.imageInfos.size + 1

        // distinct drops a path that appears in both the target and the quoted message, so it gets
        // only one tag. Quoted images are recorded exactly like target images, with isTargetMsg
        // true.
        val allSourcePaths = (imagePaths + quotedImagePaths).distinct()
        val combinedTag = if (allSourcePaths.isNotEmpty()) {
            allSourcePaths.mapNotNull { path ->
                val file = File(path)
                // A missing or empty file gets no tag and does not consume an index, so the
                // numbers stay consecutive.
                if (file.exists() && file.isFile && file.length() > 0L) {
                    val tag = "[图片 #$globalImageIndex]"
                    allImageInfos.add(ImageOriginInfo(tag, path, targetSenderName, "当前", true))
                    globalImageIndex++
                    tag
                } else null
            }.joinToString(" ")
        } else ""

        // Every "[图片]" placeholder in the text is replaced by the whole tag string. Without a
        // placeholder, the tags are appended after a space, or stand alone when there is no text.
        // For example, "看看[图片]" with the tags "[图片 #3] [图片 #4]" becomes "看看[图片 #3] [图片 #4]".
        val targetMsgText = if (combinedTag.isNotEmpty()) {
            if (rawMsgText.contains("[图片]")) {
                rawMsgText.replace("[图片]", combinedTag)
            } else if (rawMsgText.isNotBlank()) {
                "$rawMsgText $combinedTag"
            } else {
                combinedTag
            }
        } else {
            rawMsgText
        }

        // 组装发送给模型的上下文文本
        val finalXmlContent = buildString {
            append("<system_context>\n")
            append("Current Time: $currentTimeStr\n")
            append("Scene: $sessionScene\n")
            append("Target Sender: $targetSenderName\n")
            append("</system_context>\n\n")

            if (contextData.lines.isNotEmpty()) {
                append("<chat_history>\n")
                contextData.lines.forEach { append("$it\n") }
                append("</chat_history>\n\n")
            }

            // An empty target text is replaced by a generic placeholder so the target_message
            // section always has content.
            val msgContent = targetMsgText.ifEmpty { "[消息]" }
            append("<target_message>\n")
            append("$msgContent\n")
            append("</target_message>\n\n")

            // Lists every tagged image in numbering order. Target and quoted images are described
            // as belonging to the current message, and earlier ones by sender and HH:mm time, with
            // a generic label when the time is unknown.
            if (allImageInfos.isNotEmpty()) {
                append("<visual_context>\n")
                allImageInfos.forEach { info ->
                    val desc = if (info.isTargetMsg) {
                        "当前目标消息附带配图"
                    } else {
                        val s = info.sender
                        val t = info.timeStr.ifEmpty { "前序" }
                        "由 $s 于 $t 发送"
                    }
                    append("- ${info.tag}: $desc\n")
                }
                append("</visual_context>\n\n")
            }
        }.trim()

        // The existence check is repeated for every path. take(5) keeps the first five in order,
        // and since history images come first, a history with five or more usable images leaves no
        // room for the target's images.
        val finalImagePaths = allImageInfos
            .map { it.imagePath }
            .filter {
                val file = File(it)
                file.exists() && file.isFile && file.length() > 0L
            }
            .distinct()
            .take(5)

        // allImageInfos is passed in full, even when imagePaths was cut down to five.
        val payload = MessagePayload(finalXmlContent, finalImagePaths, sessionId, finalTitle, typeStr, allImageInfos)
        Log.i(TAG, "extractMessagePayload result: sessionId=$sessionId, contextLines=${contextData.lines.size}, textLen=${payload.text.length}, imageCount=${payload.imagePaths.size}")
        return payload
    }

    /**
     * Walks backwards from the current message and collects up to maxCount earlier messages that
     * the exclusion settings keep. It renders them oldest first as "[HH:mm] sender: text" lines.
     * Image files found in those messages get tags numbered from 1, and extractMessagePayload
     * continues that numbering for the target message.
     */
    private fun extractContextHistory(
        context: Context,
        component: Any,
        currentMsgItem: Any,
        maxCount: Int
    ): ContextHistory {
        val allMsgList = findMessageListFromComponent(component)
        if (allMsgList.isNullOrEmpty()) {
            // The two-argument form leaves imageInfos at its default empty list.
            return ContextHistory(emptyList(), emptyList())
        }

        val currentMsgRecord = extractMsgRecord(currentMsgItem)
        val currentMsgId = currentMsgRecord?.let { getFieldValueRecursive(it, "msgId") as? Long }
        // indexOf first looks for the item itself by equals. If the list holds a different object
        // for the same message, the msgId of its record is matched instead.
        var currentIndex = allMsgList.indexOf(currentMsgItem)
        if (currentIndex < 0 && currentMsgId != null) {
            currentIndex = allMsgList.indexOfFirst { item ->
                val rec = extractMsgRecord(item)
                rec != null && getFieldValueRecursive(rec, "msgId") == currentMsgId
            }
        }

        Log.i(TAG, "extractContextHistory: allMsgList.size=${allMsgList.size}, currentIndex=$currentIndex, maxCount=$maxCount")

        // Index 0 means the message is the oldest one loaded, and -1 means it was not found;
        // neither case has predecessors to show.
        if (currentIndex <= 0) {
            return ContextHistory(emptyList(), emptyList())
        }

        val filteredPredecessors = mutableListOf<Any>()
        // Excluded messages are skipped without counting toward maxCount. For example, with
        // maxCount 2 and, going backwards, C, B (excluded) and A, the result is C and A, reversed
        // below to A, C.
        for (i in (currentIndex - 1) downTo 0) {
            if (filteredPredecessors.size >= maxCount) break
            val item = allMsgList[i]
            val classifier = classifyMessage(item)
            if (!isMessageExcluded(context, classifier)) {
                filteredPredecessors.add(item)
            }
        }
        // Restores chronological order so lines and image numbers run from oldest to newest.
        filteredPredecessors.reverse()

        val lines = mutableListOf<String>()
        val imagePaths = mutableListOf<String>()
        val imageInfos = mutableListOf<ImageOriginInfo>()
        var globalImageIndex = 1
        val timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        filteredPredecessors.forEach { msgItem ->
            val msgRecord = extractMsgRecord(msgItem)
            val sender = extractSenderName(msgItem, msgRecord)
            var text = extractSingleMessageText(msgItem)
            // msgTime is taken as seconds and multiplied into milliseconds for Date. A missing
            // record or field gives 0, and the line then has no time prefix.
            val timestamp = getFieldValueRecursive(msgRecord, "msgTime") as? Long ?: 0L
            val timeStr = if (timestamp > 0L) {
                timeSdf.format(Date(timestamp * 1000L))
            } else ""
            val timePrefix = if (timeStr.isNotEmpty()) "[$timeStr] " else ""

            val rawPicPaths = extractPicPathsFromMsgItem(msgItem)
            // Each file gets its own tag. The tags replace the placeholder in the text, or are
            // appended, the same way as for the target message.
            if (rawPicPaths.isNotEmpty()) {
                val tags = mutableListOf<String>()
                rawPicPaths.forEach { path ->
                    val tag = "[图片 #$globalImageIndex]"
                    tags.add(tag)
                    imageInfos.add(ImageOriginInfo(tag, path, sender, timeStr, false))
                    imagePaths.add(path)
                    globalImageIndex++
                }
                val tagStr = tags.joinToString(" ")
                text = if (text.contains("[图片]")) {
                    text.replace("[图片]", tagStr)
                } else if (text.isBlank()) {
                    tagStr
                } else {
                    "$text $tagStr"
                }
            } else {
                // A message with neither text nor a readable image file is still shown with the
                // generic image placeholder rather than being left out.
                if (text.isBlank()) {
                    text = "[图片]"
                }
            }

            if (text.isNotBlank()) {
                lines.add("$timePrefix$sender: $text")
            }
        }

        return ContextHistory(lines, imagePaths, imageInfos)
    }

    /**
     * Reads the quoted message id from replayMsgId, falling back to sourceMsgIdInRecords, and
     * returns the first loaded item whose record has that msgId, or null.
     */
    private fun findQuotedMessageItem(allMsgList: List<Any>, replyElem: Any): Any? {
        // 先从 replayMsgId 拿，为空时用 sourceMsgIdInRecords 兜底
        val replyMsgId = getFieldValueRecursive(replyElem, "replayMsgId") as? Long
            ?: getFieldValueRecursive(replyElem, "sourceMsgIdInRecords") as? Long
            ?: return null
        // Zero is treated as no id.
        if (replyMsgId == 0L) return null

        for (item in allMsgList) {
            val msgRecord = extractMsgRecord(item)
            // An item whose record has no Long msgId gives null here, which never equals
            // replyMsgId, so that item is skipped.
            val msgId = msgRecord?.let { getFieldValueRecursive(it, "msgId") as? Long }
            if (msgId == replyMsgId) return item
        }
        return null
    }

    /**
     * Returns at most one path per picture element: the first candidate, in the priority order
     * below, that names an existing non-empty file. Elements without a picElement field are
     * ignored, and the final list drops duplicate paths while keeping first-seen order.
     */
    private fun extractPicPathsFromMsgItem(msgItem: Any): List<String> {
        val msgRecord = extractMsgRecord(msgItem) ?: return emptyList()
        val elements = getFieldValueRecursive(msgRecord, "elements") as? List<*> ?: return emptyList()
        val results = mutableListOf<String>()
        for (elem in elements) {
            if (elem == null) continue
            val picElement = getFieldValueRecursive(elem, "picElement") ?: continue

            // 优先级 1：sourcePath（原图/原始文件路径）
            val sourcePath = getFieldValueRecursive(picElement, "sourcePath") as? String
            // Every candidate must point to an existing regular file longer than zero bytes; a
            // path that fails moves on to the next priority.
            if (!sourcePath.isNullOrBlank() && File(sourcePath).run { exists() && isFile && length() > 0L }) {
                results.add(sourcePath)
                continue
            }

            // 优先级 2：downloadPath（下载路径）
            val downloadPath = getFieldValueRecursive(picElement, "downloadPath") as? String
            if (!downloadPath.isNullOrBlank() && File(downloadPath).run { exists() && isFile && length() > 0L }) {
                results.add(downloadPath)
                continue
            }

            // 优先级 3：filePath
            val filePath = getFieldValueRecursive(picElement, "filePath") as? String
            if (!filePath.isNullOrBlank() && File(filePath).run { exists() && isFile && length() > 0L }) {
                results.add(filePath)
                continue
            }

            // 优先级 4：thumbPath Map values（缩略图，兜底）
            val thumbPathMap = getFieldValueRecursive(picElement, "thumbPath") as? Map<*, *>
            // Values are tried in the map's iteration order and the first qualifying one wins;
            // non-String values are ignored.
            val bestThumb = thumbPathMap?.values?.firstNotNullOfOrNull { v ->
                (v as? String)?.takeIf { it.isNotBlank() && File(it).run { exists() && isFile && length() > 0L } }
            }
            if (bestThumb != null) {
                results.add(bestThumb)
                continue
            }

            // 优先级 5：对 picElement 对象全量字段进行暴力深扫
            var bruteForcePath: String? = null
            try {
                var currentClass: Class<*>? = picElement.javaClass
                // Walks the class chain from the runtime class up to, but excluding, Object.
                // String fields are read in declaration order within each class, and subclasses
                // are scanned first.
                while (currentClass != null && currentClass != Any::class.java) {
                    for (f in currentClass.declaredFields) {
                        if (f.type == String::class.java) {
                            f.isAccessible = true
                            val strVal = f.get(picElement) as? String
                            // Only absolute paths qualify, and any value containing "http" is
                            // skipped so URLs are not taken as files.
                            if (!strVal.isNullOrBlank() && strVal.startsWith("/") && !strVal.contains("http")) {
                                val file = File(strVal)
                                if (file.exists() && file.isFile && file.length() > 0L) {
                                    bruteForcePath = strVal
                                    break
                                }
                            }
                        }
                    }
                    // Stops climbing the class chain once a subclass field produced a path.
                    if (bruteForcePath != null) break
                    currentClass = currentClass.superclass
                }
            } catch (e: Throwable) {
                // ignore
            }
            if (bruteForcePath != null) {
                results.add(bruteForcePath)
            }
        }
        return results.distinct()
    }

    /**
     * Scans every element and ORs the flags, so a single element of a kind is enough to set its
     * flag. Each kind is recognised either by its elementType code or by the presence of its named
     * element field.
     */
    private fun classifyMessage(msgItem: Any): MessageClassifier {
        val msgRecord = extractMsgRecord(msgItem)
        var hasText = false
        var hasPic = false
        var hasEmoji = false
        var hasCard = false
        var hasVoice = false

        if (msgRecord != null) {
            val elements = getFieldValueRecursive(msgRecord, "elements") as? List<*>
            if (!elements.isNullOrEmpty()) {
                elements.forEach { elem ->
                    if (elem != null) {
                        val type = getFieldValueRecursive(elem, "elementType") as? Int
                        val textElement = getFieldValueRecursive(elem, "textElement")
                        // A text element sets hasText only when its content is non-blank, so an
                        // empty text element does not count as text.
                        if (type == 1 || textElement != null) {
                            val content = textElement?.let { getFieldValueRecursive(it, "content") as? String }
                            if (!content.isNullOrBlank()) hasText = true
                        }
                        val picElement = getFieldValueRecursive(elem, "picElement")
                        if (type == 2 || picElement != null) hasPic = true

                        val faceElement = getFieldValueRecursive(elem, "faceElement")
                        val mFaceElement = getFieldValueRecursive(elem, "marketFaceElement")
                        if (type == 6 || type == 11 || faceElement != null || mFaceElement != null) hasEmoji = true

                        val arkElement = getFieldValueRecursive(elem, "arkElement")
                        val structMsgElement = getFieldValueRecursive(elem, "structMsgElement")
                        val structLongMsgElement = getFieldValueRecursive(elem, "structLongMsgElement")
                        val multiForwardMsgElement = getFieldValueRecursive(elem, "multiForwardMsgElement")
                        if (type == 10 || type == 14 || type == 16 || type == 115 || arkElement != null || structMsgElement != null || structLongMsgElement != null || multiForwardMsgElement != null) {
                            hasCard = true
                        }

                        val pttElement = getFieldValueRecursive(elem, "pttElement")
                        if (type == 4 || pttElement != null) hasVoice = true
                    }
                }
            }
        }

        // For example, a message with a face element and a non-blank text element has hasEmoji and
        // hasText set, so it is not only-emoji and the emoji exclusion does not apply to it.
        val isOnlyEmoji = hasEmoji && !hasText && !hasPic && !hasCard && !hasVoice

        return MessageClassifier(hasText, hasPic, hasEmoji, hasCard, hasVoice, isOnlyEmoji)
    }

    /**
     * Each rule applies only when its setting in LlmConfig is on, and the first matching rule
     * excludes the message. The emoji rule checks isOnlyEmoji, while the image, card and voice
     * rules exclude any message containing that kind.
     */
    private fun isMessageExcluded(context: Context, classifier: MessageClassifier): Boolean {
        if (LlmConfig.isExcludeImage(context) && classifier.hasPic) return true
        if (LlmConfig.isExcludeEmoji(context) && classifier.isOnlyEmoji) return true
        if (LlmConfig.isExcludeCard(context) && classifier.hasCard) return true
        if (LlmConfig.isExcludeVoice(context) && classifier.hasVoice) return true
        return false
    }

    /**
     * Tries sources in a fixed order and returns the first non-blank one: self detection gives
     * "我", then the result of H0, then a list of nickname fields on the record, then a non-zero
     * senderUin. The last resort is a generic label chosen by chatType, "对方" for 1 and "群友" for
     * any other value.
     */
    fun extractSenderName(msgItem: Any, msgRecord: Any?): String {
        val isSelf = isMessageSentBySelf(msgItem, msgRecord)
        if (isSelf) return "我"

        val h0Method = msgItem.javaClass.methods.firstOrNull {
            // The return type only has to be a CharSequence; the result is converted with toString
            // and blank results are rejected.
            it.name == "H0" && it.parameterTypes.isEmpty() && CharSequence::class.java.isAssignableFrom(it.returnType)
        }
        val h0Result = try {
            h0Method?.invoke(msgItem)?.toString()?.takeIf { it.isNotBlank() }
        } catch (e: Throwable) { null }
        if (!h0Result.isNullOrBlank()) return h0Result.trim()

        if (msgRecord != null) {
            val possibleKeys = listOf("sendMemberName", "sendRemarkName", "sendNickName", "senderRemark", "senderNick", "senderName")
            for (key in possibleKeys) {
                val nick = getFieldValueRecursive(msgRecord, key) as? String
                if (!nick.isNullOrBlank()) return nick.trim()
            }
            val senderUin = getFieldValueRecursive(msgRecord, "senderUin")
            // A senderUin of "0" is treated as missing, as is one whose string form is blank.
            if (senderUin != null && senderUin.toString().isNotBlank() && senderUin.toString() != "0") {
                return senderUin.toString()
            }
        }

        val chatType = getFieldValueRecursive(msgRecord ?: msgItem, "chatType") as? Int ?: 1
        return if (chatType == 1) "对方" else "群友"
    }

    /**
     * Maps chatType to a scene description, adding the session title when one was found: 2 is a
     * group, 1 a friend chat, 3 a channel, and any other value a generic session. For example,
     * chatType 2 with peerName X gives 群聊（X）, and an unknown chatType with no title gives 私聊.
     */
    private fun extractSessionScene(context: Context, msgItem: Any, msgRecord: Any?): String {
        val chatType = getFieldValueRecursive(msgRecord ?: msgItem, "chatType") as? Int ?: 1
        val peerName = getFieldValueRecursive(msgRecord ?: msgItem, "peerName") as? String
        var finalTitle = peerName?.trim().orEmpty()
        if (finalTitle.isBlank() && context is Activity) {
            val actTitle = context.title?.toString()?.trim().orEmpty()
            if (actTitle.isNotBlank() && actTitle != "QQ") {
                finalTitle = actTitle
            }
        }

        return when (chatType) {
            2 -> {
                if (finalTitle.isNotEmpty()) "群聊（$finalTitle）" else "群聊"
            }
            1 -> {
                if (finalTitle.isNotEmpty()) "与「$finalTitle」的好友私聊" else "好友私聊"
            }
            3 -> {
                if (finalTitle.isNotEmpty()) "频道（$finalTitle）" else "频道"
            }
            else -> {
                if (finalTitle.isNotEmpty()) "会话（$finalTitle）" else "私聊"
            }
        }
    }

    /**
     * Sources are tried in order, and the first one present decides: the record's sendType, then
     * three Boolean fields on the record, then X0, then three named methods. If nothing is found,
     * the message counts as not sent by self.
     */
    private fun isMessageSentBySelf(msgItem: Any, msgRecord: Any?): Boolean {
        if (msgRecord != null) {
            val sendType = getFieldValueRecursive(msgRecord, "sendType") as? Int
            // Once sendType is present as an Int, the Boolean fields and methods below are not
            // consulted, whatever its value.
            if (sendType != null) return sendType == 1 // 1 代表自己发送
            val isSendBySelf = getFieldValueRecursive(msgRecord, "isSendBySelf") as? Boolean
                ?: getFieldValueRecursive(msgRecord, "sendBySelf") as? Boolean
                ?: getFieldValueRecursive(msgRecord, "isSelf") as? Boolean
            if (isSendBySelf != null) return isSendBySelf
        }

        val x0Method = msgItem.javaClass.methods.firstOrNull {
            // Only a primitive boolean return type matches, so an X0 that returns a boxed Boolean
            // is not used.
            it.name == "X0" && it.parameterTypes.isEmpty() && it.returnType == Boolean::class.javaPrimitiveType
        }
        val x0Val = try { x0Method?.invoke(msgItem) as? Boolean } catch (e: Throwable) { null }
        if (x0Val != null) return x0Val

        val possibleMethods = listOf("isSendBySelf", "isSelf", "isSelfSend")
        for (name in possibleMethods) {
            try {
                // A named method with any return type is accepted here, but only a Boolean result
                // is used; an exception moves on to the next name.
                val m = msgItem.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                val v = m?.invoke(msgItem) as? Boolean
                if (v != null) return v
            } catch (e: Throwable) {}
        }
        return false
    }

    /**
     * Public wrapper that always returns a trimmed String, empty when nothing could be extracted.
     */
    fun extractSingleMessageText(msgItem: Any): String {
        return extractStructuredTextFromMsgItem(msgItem)?.trim().orEmpty()
    }

    /**
     * Reaches the loaded message list in three hops. First, component to a context object, through
     * two field names or a getter whose name starts with getMAIOContext. Second, context to an API
     * object, through a field or through a method named p or returning a type whose name contains
     * IListUIOperationApi. Third, that object's method u. Any missing hop returns null, and an
     * empty list is also reported as null, so callers treat both alike.
     */
    private fun findMessageListFromComponent(component: Any): List<Any>? {
        val aioContext = getFieldValueRecursive(component, "f202618m")
            ?: getFieldValueRecursive(component, "mAIOContext")
            ?: try {
                val getAIOContextMethod = component.javaClass.methods.firstOrNull { it.name.startsWith("getMAIOContext") && it.parameterTypes.isEmpty() }
                getAIOContextMethod?.invoke(component)
            } catch (e: Throwable) { null }
            ?: return null

        val listUIOperationApi = getFieldValueRecursive(aioContext, "f70150b")
            ?: try {
                val getListUIApiMethod = aioContext.javaClass.methods.firstOrNull {
                    (it.name == "p" || it.returnType.name.contains("IListUIOperationApi")) && it.parameterTypes.isEmpty()
                }
                getListUIApiMethod?.invoke(aioContext)
            } catch (e: Throwable) { null }
            ?: return null

        val getListMethod = listUIOperationApi.javaClass.methods.firstOrNull {
            it.name == "u" && List::class.java.isAssignableFrom(it.returnType) && it.parameterTypes.isEmpty()
        }
        return try {
            // Unchecked cast: the elements are not checked, only that the result is a List.
            val msgList = getListMethod?.invoke(listUIOperationApi) as? List<Any>
            if (!msgList.isNullOrEmpty()) {
                Log.i(TAG, "findMessageListFromComponent: successfully obtained ${msgList.size} messages from IListUIOperationApi.u()")
                msgList
            } else null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Prefers the result of D when D takes no arguments and returns a type whose name contains
     * "Contact". Otherwise it builds a Contact from the record's chatType, peerUid and guildId
     * through an (int, String, String) constructor of the first class name that loads, using 1 and
     * empty strings for missing values.
     */
    fun extractContact(msgItem: Any): Any? {
        val dMethod = msgItem.javaClass.methods.firstOrNull {
            it.name == "D" && it.parameterTypes.isEmpty() && it.returnType.name.contains("Contact")
        }
        val contact = try { dMethod?.invoke(msgItem) } catch (e: Throwable) { null }
        if (contact != null) return contact

        val msgRecord = extractMsgRecord(msgItem) ?: return null
        val chatType = getFieldValueRecursive(msgRecord, "chatType") as? Int ?: 1
        val peerUid = getFieldValueRecursive(msgRecord, "peerUid") as? String ?: ""
        val guildId = getFieldValueRecursive(msgRecord, "guildId") as? String ?: ""

        // The item's own class loader is used so the host's classes can be found.
        val classLoader = msgItem.javaClass.classLoader ?: return null
        val contactClazzNames = listOf(
            "com.tencent.qqnt.kernelpublic.nativeinterface.Contact",
            "com.tencent.qqnt.kernel.nativeinterface.Contact"
        )
        for (name in contactClazzNames) {
            try {
                val clazz = classLoader.loadClass(name)
                val ctor = clazz.getConstructor(Int::class.javaPrimitiveType, String::class.java, String::class.java)
                // Only ClassNotFoundException and NoSuchMethodException move on to the next class
                // name.
                return ctor.newInstance(chatType, peerUid, guildId)
            } catch (e: ClassNotFoundException) { continue
            } catch (e: NoSuchMethodException) { continue }
        }
        return null
    }

    /**
     * Returns text for the first element kind that matches, in the fixed order below, so one
     * element yields at most one string. Several kinds fall through when their data is missing or
     * unparsable. An element that matches no kind returns null, which
     * extractStructuredTextFromMsgItem then skips.
     */
    private fun extractElementText(element: Any): String? {
        // 1. TextElement (文本消息、回复正文)
        val textElement = getFieldValueRecursive(element, "textElement")
        if (textElement != null) {
            val content = getFieldValueRecursive(textElement, "content") as? String
            // isNullOrEmpty is used rather than isNullOrBlank, so whitespace-only text, such as a
            // single space between other elements, is kept. An empty content falls through to the
            // checks below.
            if (!content.isNullOrEmpty()) return content
        }

        // 2. PTT Element (语音消息)
        val pttElement = getFieldValueRecursive(element, "pttElement")
        if (pttElement != null) {
            // A transcription is looked for in text, then in words; without one, the voice message
            // gets a generic label.
            val text = getFieldValueRecursive(pttElement, "text") as? String
                ?: getFieldValueRecursive(pttElement, "words") as? String
            if (!text.isNullOrBlank()) return text
            return "[语音消息]"
        }

        // 3. Face Element (普通表情文字)
        val faceElement = getFieldValueRecursive(element, "faceElement")
        if (faceElement != null) {
            val faceText = getFieldValueRecursive(faceElement, "faceText") as? String
            if (!faceText.isNullOrBlank()) return faceText
            return "[表情]"
        }

        // 4. Market Face Element (商城高级表情/表情包)
        val marketFaceElement = getFieldValueRecursive(element, "marketFaceElement")
        if (marketFaceElement != null) {
            val faceName = getFieldValueRecursive(marketFaceElement, "faceName") as? String
            if (!faceName.isNullOrBlank()) return "[表情: $faceName]"
            return "[表情包]"
        }

        // 5. Pic Element (普通图片)
        val picElement = getFieldValueRecursive(element, "picElement")
        if (picElement != null) {
            val summary = getFieldValueRecursive(picElement, "summary") as? String
            if (!summary.isNullOrBlank()) return "[图片: $summary]"
            return "[图片]"
        }

        // 6. Reply Element (引用回复内容嵌句)
        val replyElement = getFieldValueRecursive(element, "replyElement")
        if (replyElement != null) {
            val sourceMsgText = getFieldValueRecursive(replyElement, "sourceMsgText") as? String
            val isIncPic = getFieldValueRecursive(replyElement, "sourceMsgIsIncPic") as? Boolean ?: false
            val sourceMsgSenderNick = getFieldValueRecursive(replyElement, "sourceMsgSenderNick") as? String
                ?: getFieldValueRecursive(replyElement, "senderNick") as? String

            val nickStr = if (!sourceMsgSenderNick.isNullOrBlank()) "@$sourceMsgSenderNick: " else ""
            val quoteContent = if (!sourceMsgText.isNullOrBlank()) {
                if (isIncPic) "$sourceMsgText [图片]" else sourceMsgText
            } else if (isIncPic) {
                "[图片]"
            } else {
                "[消息]"
            }
            // For example, nick A, source text hi and a set picture flag give 「引用 @A: hi [图片]」
            // followed by a newline. The trailing newline separates the quote from the reply text,
            // because element texts are concatenated with no separator.
            return "「引用 $nickStr$quoteContent」\n"
        }

        // 7. Ark / Card Element (卡片分享，直接解析返回卡片内容)
        val arkElement = getFieldValueRecursive(element, "arkElement")
        if (arkElement != null) {
            val bytesData = getFieldValueRecursive(arkElement, "bytesData") as? String
            if (!bytesData.isNullOrBlank()) {
                // The card's bytesData is parsed as JSON; when parsing fails or yields nothing,
                // checks continue with the XML kinds.
                val parsedText = parseArkCardText(bytesData)
                if (!parsedText.isNullOrBlank()) return parsedText
            }
        }

        // 8. Xml / LongXml Element (XML 结构化卡片)
        val xmlElement = getFieldValueRecursive(element, "structMsgElement")
            ?: getFieldValueRecursive(element, "structLongMsgElement")
            ?: getFieldValueRecursive(element, "xmlElement")
        if (xmlElement != null) {
            val xmlContent = getFieldValueRecursive(xmlElement, "xmlContent") as? String
                ?: getFieldValueRecursive(xmlElement, "xml") as? String
            if (!xmlContent.isNullOrBlank()) {
                // The first non-null of three field names is used; a card whose XML yields no text
                // falls through to the following kinds.
                val parsed = parseStructMsgXml(xmlContent)
                if (!parsed.isNullOrBlank()) return parsed
            }
        }

        // 9. MultiMsg Element (合并转发记录，防缺省兜底)
        val multiForwardMsgElement = getFieldValueRecursive(element, "multiForwardMsgElement")
        if (multiForwardMsgElement != null) {
            val xmlContent = getFieldValueRecursive(multiForwardMsgElement, "xmlContent") as? String
                ?: getFieldValueRecursive(multiForwardMsgElement, "xml") as? String
            if (!xmlContent.isNullOrBlank()) {
                // Full item parsing of the forwarded XML is tried first. Only when it yields
                // nothing are the summary lists used, under any of three field names.
                val parsed = parseFullMultiForwardXml(xmlContent)
                if (!parsed.isNullOrBlank()) return parsed
            }

            val summaries = getFieldValueRecursive(multiForwardMsgElement, "summaryList") as? List<*>
                ?: getFieldValueRecursive(multiForwardMsgElement, "summarys") as? List<*>
                ?: getFieldValueRecursive(multiForwardMsgElement, "summaries") as? List<*>
            val titleStr = getFieldValueRecursive(multiForwardMsgElement, "title") as? String

            if (!summaries.isNullOrEmpty()) {
                val builder = StringBuilder()
                builder.append("[合并转发: ${titleStr ?: "聊天记录"}]\n")
                // Non-String entries are dropped, and with no title the header uses a generic
                // label.
                summaries.filterIsInstance<String>().forEach { line ->
                    builder.append("- $line\n")
                }
                val fallbackStr = builder.toString()
                if (fallbackStr.isNotBlank()) return fallbackStr.trim()
            }
        }

        // 10. File Element (文件发送)
        val fileElement = getFieldValueRecursive(element, "fileElement")
        if (fileElement != null) {
            val fileName = getFieldValueRecursive(fileElement, "fileName") as? String
            // A file or video element without a name falls through and may end in null.
            if (!fileName.isNullOrBlank()) return "[文件: $fileName]"
        }

        // 11. Video Element (视频发送)
        val videoElement = getFieldValueRecursive(element, "videoElement")
        if (videoElement != null) {
            val fileName = getFieldValueRecursive(videoElement, "fileName") as? String
            if (!fileName.isNullOrBlank()) return "[视频: $fileName]"
        }

        return null
    }

    /**
     * Prefers prompt and, without it, shows desc in brackets; it then appends source, title and
     * desc lines for each object under meta, in the order keys() returns them. For example, an
     * empty prompt, desc "分享" and meta {"news": {"title": "T"}} give "[分享]\n标题: T". Returns null
     * when nothing was found or when the JSON is invalid.
     */
    private fun parseArkCardText(bytesData: String): String? {
        if (bytesData.isBlank()) return null
        try {
            val json = JSONObject(bytesData)
            val prompt = json.optString("prompt", "").trim()
            val desc = json.optString("desc", "").trim()
            val meta = json.optJSONObject("meta")

            val metaInfo = StringBuilder()
            if (meta != null) {
                val keys = meta.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Non-object values under meta are skipped.
                    val obj = meta.optJSONObject(key) ?: continue
                    val title = obj.optString("title", "").trim()
                    val cardDesc = obj.optString("desc", "").trim()
                    val source = obj.optString("source", "").trim()

                    if (source.isNotEmpty()) metaInfo.append("来源: $source\n")
                    if (title.isNotEmpty()) metaInfo.append("标题: $title\n")
                    if (cardDesc.isNotEmpty()) metaInfo.append("描述: $cardDesc\n")
                }
            }

            val finalBuilder = StringBuilder()
            if (prompt.isNotEmpty()) {
                finalBuilder.append(prompt).append("\n")
            } else if (desc.isNotEmpty()) {
                finalBuilder.append("[").append(desc).append("]\n")
            }
            if (metaInfo.isNotEmpty()) {
                finalBuilder.append(metaInfo.toString().trim())
            }

            val finalStr = finalBuilder.toString().trim()
            return if (finalStr.isNotEmpty()) finalStr else null
        } catch (e: JSONException) {
            Log.w(TAG, "parseArkCardText failed to parse json payload: ${e.message}")
            return null
        }
    }

    /**
     * Pulls text out of the XML with regular expressions instead of a parser: the first brief
     * attribute, the first title element and every summary element, each passed through
     * cleanXmlText. Forwarded-chat cards get a header plus the summaries as lines. Other cards get
     * the brief, a title line and one description line per summary. Returns null when nothing was
     * found.
     */
    private fun parseStructMsgXml(xmlContent: String): String? {
        if (xmlContent.isBlank()) return null
        val builder = StringBuilder()
        var briefContent: String? = null
        var titleContent: String? = null
        val summaryList = mutableListOf<String>()

        // 1. 提取 brief 属性
        val briefPattern = Pattern.compile("brief=[\"']([^\"']+)[\"']")
        val briefMatcher = briefPattern.matcher(xmlContent)
        if (briefMatcher.find()) {
            briefContent = briefMatcher.group(1)?.trim()?.let { cleanXmlText(it) }
        }

        // 2. 提取 title 标签内容
        val titlePattern = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL)
        // Non-greedy and DOTALL, so the title may span lines and ends at the first closing tag.
        val titleMatcher = titlePattern.matcher(xmlContent)
        if (titleMatcher.find()) {
            titleContent = titleMatcher.group(1)?.trim()?.let { cleanXmlText(it) }
        }

        // 3. 提取所有的 summary 标签内容
        val summaryPattern = Pattern.compile("<summary[^>]*>(.*?)</summary>", Pattern.DOTALL)
        val summaryMatcher = summaryPattern.matcher(xmlContent)
        while (summaryMatcher.find()) {
            val txt = summaryMatcher.group(1)?.trim()?.let { cleanXmlText(it) }
            if (!txt.isNullOrBlank()) {
                summaryList.add(txt)
            }
        }

        // 判定是否为合并转发卡片
        val isMultiForward = xmlContent.contains("serviceID=\"35\"") ||
                xmlContent.contains("serviceID='35'") ||
                xmlContent.contains("viewMultiMsg") ||
                summaryList.size > 1

        // The card counts as a forwarded chat when serviceID is 35 in either quote style, when
        // viewMultiMsg appears anywhere, or when more than one summary was found. For example, two
        // summary elements alone are enough.
        if (isMultiForward) {
            val displayTitle = when {
                !titleContent.isNullOrBlank() -> titleContent
                !briefContent.isNullOrBlank() -> briefContent
                else -> "聊天记录"
            }
            builder.append("[合并转发: $displayTitle]\n")
            summaryList.forEach { s -> builder.append("$s\n") }
        } else {
            if (!briefContent.isNullOrBlank()) builder.append("$briefContent\n")
            if (!titleContent.isNullOrBlank()) builder.append("标题: $titleContent\n")
            summaryList.forEach { s -> builder.append("描述: $s\n") }
        }

        val finalResult = builder.toString().trim()
        return if (finalResult.isNotEmpty()) finalResult else null
    }

    /**
     * Takes a title from the title element, then the brief, then a generic label. It then builds
     * one line per item element from its summary, title, text and p contents joined by spaces.
     * With no usable items it falls back to all summary elements, and with none of those it
     * returns null. A first entry equal to the title is dropped so the title is not repeated.
     */
    private fun parseFullMultiForwardXml(xmlContent: String): String? {
        if (xmlContent.isBlank()) return null

        var briefContent: String? = null
        var titleContent: String? = null
        val itemSummaries = mutableListOf<String>()

        val briefMatcher = Pattern.compile("brief=[\"']([^\"']+)[\"']").matcher(xmlContent)
        if (briefMatcher.find()) {
            briefContent = briefMatcher.group(1)?.trim()?.let { cleanXmlText(it) }
        }

        val titleMatcher = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL).matcher(xmlContent)
        if (titleMatcher.find()) {
            titleContent = titleMatcher.group(1)?.trim()?.let { cleanXmlText(it) }
        }

        val finalTitle = when {
            !titleContent.isNullOrBlank() -> titleContent
            !briefContent.isNullOrBlank() -> briefContent
            else -> "聊天记录"
        }

        // Items are matched as text and non-greedily, so each match ends at the first following
        // </item>.
        val itemPattern = Pattern.compile("<item[^>]*>(.*?)</item>", Pattern.DOTALL)
        val itemMatcher = itemPattern.matcher(xmlContent)

        val itemsList = mutableListOf<String>()
        while (itemMatcher.find()) {
            itemsList.add(itemMatcher.group(1) ?: "")
        }

        if (itemsList.isNotEmpty()) {
            // Field contents keep their order within the item, and blank ones are dropped. For
            // example, an item with a title A followed by a summary B becomes "A B".
            val fieldPattern = Pattern.compile("<(?:summary|title|text|p)[^>]*>(.*?)</(?:summary|title|text|p)>", Pattern.DOTALL)
            for (itemXml in itemsList) {
                val fieldMatcher = fieldPattern.matcher(itemXml)
                val fields = mutableListOf<String>()
                while (fieldMatcher.find()) {
                    val txt = cleanXmlText(fieldMatcher.group(1)?.trim() ?: "")
                    if (txt.isNotBlank()) fields.add(txt)
                }
                if (fields.isNotEmpty()) {
                    itemSummaries.add(fields.joinToString(" "))
                }
            }
        }

        if (itemSummaries.isEmpty()) {
            val summaryMatcher = Pattern.compile("<summary[^>]*>(.*?)</summary>", Pattern.DOTALL).matcher(xmlContent)
            while (summaryMatcher.find()) {
                val txt = cleanXmlText(summaryMatcher.group(1)?.trim() ?: "")
                if (txt.isNotBlank()) itemSummaries.add(txt)
            }
        }

        if (itemSummaries.isEmpty()) return null

        val builder = StringBuilder()
        builder.append("[合并转发: $finalTitle]\n")
        // For example, title "聊天记录" with entries "聊天记录" and "x" prints only "- x" under the
        // header.
        val displayEntries = if (itemSummaries.isNotEmpty() && itemSummaries[0] == finalTitle) {
            itemSummaries.drop(1)
        } else {
            itemSummaries
        }

        displayEntries.forEach { entry ->
            builder.append("- $entry\n")
        }

        val finalResult = builder.toString().trim()
        return if (finalResult.isNotEmpty()) finalResult else null
    }

    private fun cleanXmlText(text: String): String {
        val cdataPattern = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>", Pattern.DOTALL)
        val matcher = cdataPattern.matcher(text)
        // For example, " <![CDATA[ a&amp;b ]]> " gives "a&b" after decoding and trimming.
        val cleaned = if (matcher.find()) {
            matcher.group(1) ?: text
        } else {
            text
        }
        // "&amp;" is replaced last, so each entity is decoded only once. For example, "&amp;lt;"
        // becomes "&lt;", not "<". Only the first CDATA section is kept; any text outside it is
        // dropped.
        return cleaned.replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .trim()
    }

    /**
     * Accepts either a message item or a record and returns the record. An object whose class name
     * contains MsgRecord is returned as is. Otherwise four getter names and five field names are
     * tried in order, and finally an object that itself has an elements field is returned as is.
     * This lets the other helpers be given items or records alike.
     */
    fun extractMsgRecord(msgItem: Any): Any? {
        if (msgItem.javaClass.name.contains("MsgRecord")) return msgItem
        val getterNames = listOf("getMsgRecord", "getRecord", "getMsg", "msgRecord")
        for (name in getterNames) {
            val getter = msgItem.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                ?: msgItem.javaClass.declaredMethods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }?.also { it.isAccessible = true }
            try {
                // A getter that throws or returns null moves on to the next name.
                getter?.invoke(msgItem)?.let { return it }
            } catch (e: Throwable) {}
        }
        val fieldNames = listOf("msgRecord", "mMsgRecord", "record", "messageRecord", "f201801e")
        for (name in fieldNames) {
            getFieldValueRecursive(msgItem, name)?.let { return it }
        }
        // An object that carries elements directly is treated as its own record.
        if (getFieldValueRecursive(msgItem, "elements") != null) return msgItem
        return null
    }

    /**
     * 从 QQ Component 中取出 View，并从其视图层级中提取 Bitmap 保存为图片文件。
     */
    private fun extractImagesFromComponent(context: Context, component: Any?): List<String> {
        if (component == null) return emptyList()
        val view = extractViewFromComponent(component) ?: run {
            Log.w(TAG, "extractImagesFromComponent: cannot obtain View from ${component.javaClass.name}")
            return emptyList()
        }
        val allBitmaps = mutableListOf<Bitmap>()
        findAllBitmapsFromViewHierarchy(view, allBitmaps)
        if (allBitmaps.isEmpty()) {
            Log.w(TAG, "extractImagesFromComponent: no valid bitmap found in view hierarchy of ${view.javaClass.name}")
            return emptyList()
        }
        // One JPEG path per captured bitmap, in the order the view tree was walked.
        return allBitmaps.mapNotNull { saveBitmapToCache(context, it) }
    }

    /**
     * Tries five ways in order and returns the first View found: R1, a list of getter names, a
     * list of field names, a holder's itemView or view, and finally a scan of View and Lazy
     * fields. Only the final scan requires a positive width and height, so it skips views that
     * have not been laid out.
     */
    private fun extractViewFromComponent(component: Any): View? {
        if (component is View) return component
        // 方法 1：通过 R1()，返回 android.view.View
        val r1Method = component.javaClass.methods.firstOrNull {
            it.name == "R1" && it.parameterTypes.isEmpty() && View::class.java.isAssignableFrom(it.returnType)
        } ?: component.javaClass.declaredMethods.firstOrNull {
            it.name == "R1" && it.parameterTypes.isEmpty() && View::class.java.isAssignableFrom(it.returnType)
        }?.also { it.isAccessible = true }
        try {
            r1Method?.invoke(component)?.let { if (it is View) return it }
        } catch (e: Throwable) {}

        // 方法 2：通过常见的返回 View 的 getter
        val getterNames = listOf("s2", "getView", "getContentView", "getItemView", "getRootView", "view")
        for (name in getterNames) {
            val getter = component.javaClass.methods.firstOrNull {
                it.name == name && it.parameterTypes.isEmpty() && View::class.java.isAssignableFrom(it.returnType)
            } ?: component.javaClass.declaredMethods.firstOrNull {
                it.name == name && it.parameterTypes.isEmpty() && View::class.java.isAssignableFrom(it.returnType)
            }?.also { it.isAccessible = true }
            try {
                getter?.invoke(component)?.let { if (it is View) return it }
            } catch (e: Throwable) {}
        }

        // 方法 3：通过常见的字段名带出 View
        val fieldNames = listOf("mContentView", "contentView", "itemView", "mItemView", "view", "mView", "mRootView", "rootView")
        for (name in fieldNames) {
            val v = getFieldValueRecursive(component, name) as? View
            if (v != null) return v
        }

        // 方法 4：挖掘 ViewHolder
        val holderNames = listOf("holder", "mHolder", "viewHolder", "mViewHolder")
        for (name in holderNames) {
            val h = getFieldValueRecursive(component, name)
            if (h != null) {
                val v = getFieldValueRecursive(h, "itemView") as? View
                    ?: getFieldValueRecursive(h, "view") as? View
                if (v != null) return v
            }
        }

        // 方法 5：深度扫描 Component 字段（含 Lazy 懒加载布局初始化）
        var clazz: Class<*>? = component.javaClass
        while (clazz != null && clazz != Any::class.java) {
            for (f in clazz.declaredFields) {
                if (Lazy::class.java.isAssignableFrom(f.type)) {
                    f.isAccessible = true
                    try {
                        val lazyObj = f.get(component) as? Lazy<*>
                        // isInitialized is checked first, so reading value here never forces a
                        // lazy layout to be created.
                        if (lazyObj != null && lazyObj.isInitialized()) {
                            val v = lazyObj.value
                            if (v is View && v.width > 0 && v.height > 0) return v
                        }
                    } catch (e: Throwable) {}
                } else if (View::class.java.isAssignableFrom(f.type)) {
                    f.isAccessible = true
                    try {
                        val v = f.get(component) as? View
                        if (v != null && v.width > 0 && v.height > 0) return v
                    } catch (e: Throwable) {}
                }
            }
            clazz = clazz.superclass
        }

        return null
    }

    /**
     * Walks the view tree depth first, and a view that yields a bitmap is not descended into.
     * Views below 120 pixels in either dimension give nothing. A class name containing arrow,
     * icon, avatar, reply or quote cuts off that view's whole subtree.
     */
    private fun findAllBitmapsFromViewHierarchy(view: View, result: MutableList<Bitmap>) {
        val className = view.javaClass.name.lowercase()
        if (className.contains("arrow") || className.contains("icon") || className.contains("avatar") || className.contains("reply") || className.contains("quote")) {
            return
        }

        // 优先处理 ImageView 控件
        if (view is ImageView) {
            val drawable = view.drawable
            // Both the view and the resulting bitmap must be at least 120 by 120, so a 100 by 300
            // image view yields nothing from this branch.
            if (drawable != null && view.width >= 120 && view.height >= 120) {
                val bitmap = extractBitmapFromDrawable(drawable, view.width, view.height)
                if (bitmap != null && bitmap.width >= 120 && bitmap.height >= 120) {
                    result.add(bitmap)
                    return
                }
            }
        }

        // 尝试从常见字段中提取 mBitmap 或 bitmap
        val mBitmap = getFieldValueRecursive(view, "mBitmap") as? Bitmap
            ?: getFieldValueRecursive(view, "bitmap") as? Bitmap
        if (mBitmap != null && !mBitmap.isRecycled && mBitmap.width >= 120 && mBitmap.height >= 120) {
            // A mutable ARGB_8888 copy is stored so the saved image does not depend on the view's
            // own bitmap later.
            result.add(mBitmap.copy(Bitmap.Config.ARGB_8888, true))
            return
        }

        // 若为图片渲染 View，将其绘制到新的 Bitmap 上
        if ((className.contains("pic") || className.contains("image")) && !className.contains("reply") && !className.contains("quote")) {
            // Drawing is limited to leaf views, so a container whose class name matches still has
            // its children searched.
            if (view.width >= 120 && view.height >= 120 && view !is ViewGroup) {
                try {
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    view.draw(canvas)
                    result.add(bitmap)
                    return
                } catch (e: Throwable) {}
            }
        }

        // 递归遍历子 View
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findAllBitmapsFromViewHierarchy(view.getChildAt(i), result)
            }
        }
    }

    /**
     * A BitmapDrawable's bitmap is copied. Any other drawable is drawn into a new bitmap at its
     * intrinsic size, using the view's size for a dimension the drawable reports as zero or
     * negative. For example, a drawable with no intrinsic size shown in a 400 by 300 view is drawn
     * at 400 by 300.
     */
    private fun extractBitmapFromDrawable(drawable: Drawable, viewWidth: Int, viewHeight: Int): Bitmap? {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null && !drawable.bitmap.isRecycled) {
                return try {
                    drawable.bitmap.copy(Bitmap.Config.ARGB_8888, true)
                } catch (e: Throwable) { null }
            }
        }
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else viewWidth
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else viewHeight
        if (w > 0 && h > 0) {
            try {
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The original bounds are saved and restored so the drawable on screen keeps its
                // layout after being drawn here.
                val oldBounds = drawable.copyBounds()
                drawable.setBounds(0, 0, w, h)
                drawable.draw(canvas)
                drawable.bounds = oldBounds
                return bitmap
            } catch (e: Throwable) {}
        }
        return null
    }

    private fun saveBitmapToCache(context: Context, bitmap: Bitmap): String {
        // Files go into a qai_images folder under the app's cache directory, created on first use.
        val cacheDir = File(context.cacheDir, "qai_images")
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // Files are named by the current time in milliseconds plus a unique suffix, and written
        // as JPEG at quality 92.
        val file = File.createTempFile("qai_comp_${System.currentTimeMillis()}_", ".jpg", cacheDir)
        file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out); out.flush() }
        // The absolute path is what the payload code later checks with exists and length.
        return file.absolutePath
    }

    /**
     * Walks from the runtime class up to, but excluding, Object and returns the value of the first
     * declared field with this exact name, so a subclass field shadows a superclass one. A field
     * that exists but holds null returns null without looking further. An error reading a field
     * moves on to the superclass. A null object or no match gives null.
     */
    private fun getFieldValueRecursive(obj: Any?, fieldName: String): Any? {
        if (obj == null) return null
        var clazz: Class<*>? = obj.javaClass
        while (clazz != null && clazz != Any::class.java) {
            try {
                val field = clazz.declaredFields.firstOrNull { it.name == fieldName }
                if (field != null) {
                    field.isAccessible = true
                    return field.get(obj)
                }
            } catch (e: Throwable) {}
            clazz = clazz.superclass
        }
        return null
    }

    /**
     * Tries three sources and returns the first non-blank one: the forwarded-chat summary from M2,
     * then the texts of all elements joined with no separator, then a summary string from the item
     * unless it is only a generic forwarded-chat or card label. For example, a text element "hi"
     * followed by a face element with no faceText gives "hi[表情]".
     */
    private fun extractStructuredTextFromMsgItem(msgItem: Any): String? {
        val multiForwardText = extractMultiForwardFromMsgItem(msgItem)
        if (!multiForwardText.isNullOrBlank()) return multiForwardText
        val msgRecord = extractMsgRecord(msgItem)
        if (msgRecord != null) {
            val elements = getFieldValueRecursive(msgRecord, "elements") as? List<*>
            if (!elements.isNullOrEmpty()) {
                val builder = StringBuilder()
                elements.forEach { elem ->
                    if (elem != null) {
                        val elemText = extractElementText(elem)
                        if (!elemText.isNullOrBlank()) builder.append(elemText)
                    }
                }
                val parsed = builder.toString().trim()
                if (parsed.isNotEmpty()) return parsed
            }
        }
        val rawText = extractRawTextFromMsgItem(msgItem)?.trim()
        // Rejecting these generic labels gives null instead of a placeholder that says nothing
        // about the content.
        if (!rawText.isNullOrBlank() && rawText != "[聊天记录]" && rawText != "[合并转发]" && rawText != "[卡片消息]" && rawText != "聊天记录" && rawText != "合并转发" && rawText != "卡片消息") return rawText
        return null
    }

    /**
     * Builds a forwarded-chat block from the list returned by M2: for each entry, the result of b
     * is taken and the String from that result's a is collected. The header uses getTitle or,
     * without it, the first collected string. For example, no title and strings A and B give
     * "[合并转发: A]" followed by a line B, since the first entry equals the header and is skipped.
     */
    private fun extractMultiForwardFromMsgItem(msgItem: Any): String? {
        val m2Method = msgItem.javaClass.methods.firstOrNull {
            it.name == "M2" && it.parameterTypes.isEmpty()
        } ?: msgItem.javaClass.declaredMethods.firstOrNull {
            it.name == "M2" && it.parameterTypes.isEmpty()
        }?.also { it.isAccessible = true } ?: return null

        val result = try {
            m2Method.invoke(msgItem) as? List<*>
        } catch (e: Throwable) {
            null
        }
        // A missing M2, a failing call or an empty list means the item is not treated as a
        // forwarded chat, and null is returned.
        if (result.isNullOrEmpty()) return null

        // 提取外层标题
        val getTitleMethod = msgItem.javaClass.methods.firstOrNull { it.name == "getTitle" && it.parameterTypes.isEmpty() }
            ?: msgItem.javaClass.declaredMethods.firstOrNull { it.name == "getTitle" && it.parameterTypes.isEmpty() }?.also { it.isAccessible = true }
        var titleStr = try {
            getTitleMethod?.invoke(msgItem) as? String
        } catch (e: Throwable) {
            null
        }
        titleStr = titleStr?.trim()

        val summaries = mutableListOf<String>()
        for (item in result) {
            // 每一项合并转发内容都是 item 对象，调用 b() 获取 model
            val bMethod = item!!.javaClass.methods.firstOrNull { it.name == "b" && it.parameterTypes.isEmpty() }
                ?: item.javaClass.declaredMethods.firstOrNull { it.name == "b" && it.parameterTypes.isEmpty() }?.also { it.isAccessible = true }
            val model = try {
                bMethod?.invoke(item)
            } catch (e: Throwable) {
                null
            } ?: continue

            // 获取 model 内的 summary 方法
            val aMethod = model.javaClass.methods.firstOrNull { it.name == "a" && it.parameterTypes.isEmpty() && it.returnType == String::class.java }
                ?: model.javaClass.declaredMethods.firstOrNull { it.name == "a" && it.parameterTypes.isEmpty() && it.returnType == String::class.java }?.also { it.isAccessible = true }
            val summary = try {
                aMethod?.invoke(model) as? String
            } catch (e: Throwable) {
                null
            }
            if (!summary.isNullOrBlank()) {
                summaries.add(summary.trim())
            }
        }

        // A title alone is enough to produce the block, even when no entry yielded a string.
        if (summaries.isNotEmpty() || !titleStr.isNullOrBlank()) {
            val builder = StringBuilder()
            val displayTitle = if (!titleStr.isNullOrBlank()) titleStr else (summaries.firstOrNull() ?: "聊天记录")
            builder.append("[合并转发: $displayTitle]\n")
            // 如果外层标题和内层第一个条目相同，则跳过第一个避免重复
            val displayEntries = if (summaries.isNotEmpty() && summaries[0] == displayTitle) {
                summaries.drop(1)
            } else {
                summaries
            }
            displayEntries.forEach { line ->
                builder.append("$line\n")
            }
            return builder.toString().trim()
        }

        return null
    }

    /**
     * Tries five public method names in order and returns the first non-blank String result;
     * methods that throw or return other types are skipped.
     */
    private fun extractRawTextFromMsgItem(msgItem: Any): String? {
        for (name in listOf("getSummary", "getMsgSummary", "getContentSummary", "getMsgContent", "getMsgText")) {
            try {
                val method = msgItem.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                val result = method?.invoke(msgItem)
                if (result is String && result.isNotBlank()) return result
            } catch (e: Throwable) {}
        }
        return null
    }

    /**
     * lines are in chronological order. imagePaths and imageInfos are filled together, one entry
     * per tagged history image in numbering order. imageInfos defaults to empty for the
     * two-argument constructions used on early returns.
     */
    data class ContextHistory(
        val lines: List<String>,
        val imagePaths: List<String>,
        val imageInfos: List<ImageOriginInfo> = emptyList()
    )
}
