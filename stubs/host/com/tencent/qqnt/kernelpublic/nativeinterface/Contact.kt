/*
 * Stand-in for QQ's kernel contact (the QQ app can't be had here): whom a message goes to.
 */
package com.tencent.qqnt.kernelpublic.nativeinterface

class Contact(val chatType: Int, val peerUid: String, val guildId: String)
