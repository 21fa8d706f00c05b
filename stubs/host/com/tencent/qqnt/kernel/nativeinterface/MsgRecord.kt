/*
 * Stand-in for QQ's kernel message types (the QQ app can't be had here): a stored message and the
 * elements it is made of, with the fields the module reads and writes.
 */
package com.tencent.qqnt.kernel.nativeinterface

class MsgRecord(
    val msgId: Long,
    val msgSeq: Long,
    /** Seconds since the epoch. */
    val msgTime: Long,
    val chatType: Int,
    val peerUid: String,
    val peerName: String,
    val senderUid: String,
    val senderUin: Long,
    /** 1 for a message this account sent. */
    val sendType: Int,
    val sendNickName: String,
    val elements: ArrayList<MsgElement>
)

class MsgElement {
    var elementType = 0
    var textElement: TextElement? = null
    var picElement: PicElement? = null
    var replyElement: ReplyElement? = null
    var faceElement: FaceElement? = null
    var pttElement: PttElement? = null
    var arkElement: ArkElement? = null
    var fileElement: FileElement? = null
}

class TextElement {
    var content = ""
    /** 0 plain text, 1 all members, 2 one member. */
    var atType = 0
    var atUid = ""
    var atNtUid = ""
    var atTinyId = 0L
}

class ReplyElement {
    var replayMsgId = 0L
    var replayMsgSeq = 0L
    var sourceMsgIdInRecords = 0L
    var senderUidStr = ""
    var sourceMsgText = ""
    var sourceMsgSenderNick = ""
}

class PicElement {
    var sourcePath = ""
}

class FaceElement {
    var faceText = ""
}

class PttElement {
    var text = ""
}

class ArkElement {
    var bytesData = ""
}

class FileElement {
    var fileName = ""
}
