/*
 * Stand-in for QQ's kernel message service (the QQ app can't be had here): it numbers each
 * outgoing message and adds what it was sent to the open chat with that peer.
 */
package com.tencent.qqnt.msg

import com.tencent.mobileqq.activity.ChatActivity
import com.tencent.qqnt.kernel.nativeinterface.MsgElement
import com.tencent.qqnt.kernelpublic.nativeinterface.Contact

object KernelServiceUtil {
    val service = IKernelMsgService()

    /** While false (only a test sets it), getMsgService gives null, as before QQ's kernel is up. */
    @Volatile
    var ready = true

    @JvmStatic
    fun getMsgService(): IKernelMsgService? = service.takeIf { ready }
}

class IKernelMsgService {
    private var lastId = System.currentTimeMillis() * 1000

    /** Open chats by peer uid. */
    val chats = HashMap<String, ChatActivity>()

    @Synchronized
    fun generateMsgUniqueId(chatType: Int): Long = ++lastId

    fun sendMsg(msgId: Long, contact: Contact, elements: ArrayList<MsgElement>, attributes: HashMap<*, *>, callback: Any?) {
        val chat = chats[contact.peerUid] ?: return
        chat.runOnUiThread { chat.addMessage(msgId, chat.selfUid, chat.selfUin, "我", 1, elements) }
    }
}
