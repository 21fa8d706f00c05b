/*
 * Splits a raw message string into an ordered list of text and mention segments, and separately
 * rewrites mention tags into plain text. One regex alternation covers CQ-style at tags, a literal
 * all-members mention, an optional nickname mention and pronoun mentions. Each match goes to
 * resolveAtSegment, which turns it into an At segment or returns null so it stays as text. All
 * text goes through addTextSegment, which merges it into a preceding Text, so two Text segments
 * never sit side by side. normalizeForInputBox does not use segments; it replaces the CQ tags with
 * @ text in a single string.
 */
package io.github.brasaza.qai.hook

import java.util.regex.Pattern

/**
 * QQ 富文本解析
 * 将消息原始字符串中的 At 协议标签切分出来，生成组件列表
 */
object QQRichTextParser {

    sealed class RichSegment {
        /**
         * Literal run of text; because of merging, a Text is always followed by an At or by the
         * end of the list.
         */
        data class Text(val text: String) : RichSegment()
        /**
         * At 组件
         * @param atType 1=全体成员, 2=指定成员
         * @param uid 指定成员 UID，未知时为空
         * @param uin 指定成员 UIN，未知时为 0
         */
        data class At(val atType: Int, val uid: String, val uin: Long, val displayContent: String) : RichSegment()
    }

    fun parseRichText(
        rawText: String,
        targetUid: String? = null,
        targetUin: Long? = null,
        targetNick: String? = null
    ): List<RichSegment> {
        if (rawText.isEmpty()) return emptyList()

        val patterns = mutableListOf<String>()
        patterns.add("\\[CQ:at,(?:qq|uin)=(\\d+)\\]")
        patterns.add("\\[CQ:at,uid=([a-zA-Z0-9_\\-]+)\\]")
        patterns.add("\\[CQ:at,(?:all=true|type=all)\\]")
        // Needs trailing whitespace or end of input, so "@全体成员abc" is not matched and stays as
        // text.
        patterns.add("@全体成员(?:\\s+|$)")

        // 捕获真实的 @昵称，不能落成纯文本。
        val nick = targetNick?.trim()?.takeIf { it.isNotEmpty() }
        if (nick != null) {
            // Pattern.quote makes regex metacharacters in the nickname match literally; the
            // nickname comes after the all-members alternative, so that alternative wins when both
            // match at the same position.
            patterns.add("@" + Pattern.quote(nick) + "(?:\\s+|$)")
        }
        // Pronoun mentions become At segments only when a target uid or positive uin is known;
        // otherwise they stay as text.
        patterns.add("@(?:对方|他|她)(?:\\s+|$)")

        val pattern = Pattern.compile(patterns.joinToString("|"))
        val matcher = pattern.matcher(rawText)

        val segments = mutableListOf<RichSegment>()
        var lastEnd = 0

        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()

            if (start > lastEnd) {
                val textPart = rawText.substring(lastEnd, start)
                addTextSegment(segments, textPart)
            }

            // For @ forms the match includes trailing whitespace; it is dropped when an At is
            // produced and kept when the match falls back to text.
            val matchedStr = matcher.group()
            val at = resolveAtSegment(matchedStr, targetUid, targetUin, nick)
            if (at != null) {
                segments.add(at)
            } else {
                addTextSegment(segments, matchedStr)
            }

            lastEnd = end
        }

        if (lastEnd < rawText.length) {
            val remainingText = rawText.substring(lastEnd)
            addTextSegment(segments, remainingText)
        }

        return segments
    }

    private fun resolveAtSegment(
        matchedStr: String,
        targetUid: String?,
        targetUin: Long?,
        targetNick: String?
    ): RichSegment.At? {
        return when {
            matchedStr.startsWith("[CQ:at,all=true]") || matchedStr.startsWith("[CQ:at,type=all]") -> {
                RichSegment.At(1, "", 0L, "@全体成员 ")
            }
            matchedStr.startsWith("[CQ:at,qq=") || matchedStr.startsWith("[CQ:at,uin=") -> {
                val uinStr = if (matchedStr.startsWith("[CQ:at,qq=")) {
                    matchedStr.removePrefix("[CQ:at,qq=").removeSuffix("]")
                } else {
                    matchedStr.removePrefix("[CQ:at,uin=").removeSuffix("]")
                }
                // The regex guarantees digits, but a number beyond Long range makes toLongOrNull
                // return null, so it becomes uin 0 with the generic "@用户 " label.
                val uin = uinStr.toLongOrNull() ?: 0L
                RichSegment.At(2, "", uin, if (uin > 0) "@$uin " else "@用户 ")
            }
            matchedStr.startsWith("[CQ:at,uid=") -> {
                val uid = matchedStr.removePrefix("[CQ:at,uid=").removeSuffix("]")
                RichSegment.At(2, uid, 0L, "@用户 ")
            }
            matchedStr.startsWith("@全体成员") -> {
                RichSegment.At(1, "", 0L, "@全体成员 ")
            }
            matchedStr.startsWith("@") -> {
                // targetNick here is the already trimmed nickname, so a pronoun match still
                // displays the real nickname when one was given.
                val displayName = targetNick ?: "对方"
                val uid = targetUid.orEmpty()
                val uin = targetUin ?: 0L
                if (uid.isNotEmpty() || uin > 0) {
                    RichSegment.At(2, uid, uin, "@$displayName ")
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Empty pieces are skipped, and text that follows a Text is appended to it rather than added
     * as a new element.
     */
    private fun addTextSegment(segments: MutableList<RichSegment>, text: String) {
        if (text.isEmpty()) return
        val last = segments.lastOrNull()
        if (last is RichSegment.Text) {
            segments[segments.size - 1] = RichSegment.Text(last.text + text)
        } else {
            segments.add(RichSegment.Text(text))
        }
    }

    /**
     * 将带有 CQ 语法的 AI 输出规范化为 QQ 输入框可直接理解的自然语言格式。
     */
    fun normalizeForInputBox(rawText: String, targetNick: String? = null): String {
        // Every member tag becomes the same nickname, whatever its id. Example: "[CQ:at,qq=1]hi"
        // with no nickname gives "@对方 hi"; an existing plain "@全体成员" is left as it is.
        var result = rawText
        result = result.replace(Regex("\\[CQ:at,(?:all=true|type=all)\\]"), "@全体成员 ")
        val nick = targetNick?.trim()?.takeIf { it.isNotEmpty() } ?: "对方"
        result = result.replace(Regex("\\[CQ:at,(?:qq|uin)=\\d+\\]"), "@$nick ")
        result = result.replace(Regex("\\[CQ:at,uid=[a-zA-Z0-9_\\-]+\\]"), "@$nick ")
        return result
    }
}
