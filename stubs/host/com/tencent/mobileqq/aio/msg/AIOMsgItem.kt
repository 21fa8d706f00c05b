/*
 * Stand-in for QQ's chat list item (the QQ app can't be had here): one loaded message.
 */
package com.tencent.mobileqq.aio.msg

import com.tencent.qqnt.kernel.nativeinterface.MsgRecord
import com.tencent.qqnt.kernelpublic.nativeinterface.Contact

class AIOMsgItem(val msgRecord: MsgRecord) {
    /** The conversation this message belongs to. */
    fun D(): Contact = Contact(msgRecord.chatType, msgRecord.peerUid, "")
}
