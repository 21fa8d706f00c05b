/*
 * Stand-in for QQ's camera preview screen (the QQ app can't be had here): the host activity that
 * the module's launch intents name.
 */
package com.tencent.mobileqq.activity.photo

import android.app.Activity

class CameraPreviewActivity : Activity()
