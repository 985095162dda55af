/*
 * Installs a click listener whose closure keeps the last run time on the elapsed-realtime clock,
 * with zero meaning no click has run yet.
 */
package com.obberex.ynzzg.utils

import android.os.SystemClock
import android.view.View

/**
 * 防重复点击: 间隔 time 毫秒内的多次点击只执行一次
 */
fun <T : View> T.clickWithTrigger(time: Long = 600, block: (T) -> Unit) {
    var lastClickTime = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime == 0L || now - lastClickTime >= time) {
            lastClickTime = now
            block(this)
        }
    }
}
