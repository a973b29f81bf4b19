/*
 * Receives the notification's previous, play/pause and next button broadcasts and calls the
 * matching MusicRepo method. It then refreshes the notification, while an unknown action returns
 * without a refresh.
 */
package com.prinenia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prinenia.app.data.MusicRepo

/** 通知栏的上一首 / 播放暂停 / 下一首按钮。 */
class MusicNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            MusicNotificationHelper.ACTION_PREV -> MusicRepo.playPrev()
            MusicNotificationHelper.ACTION_TOGGLE -> MusicRepo.togglePlay()
            MusicNotificationHelper.ACTION_NEXT -> MusicRepo.playNext()
            else -> return
        }
        // The previous and next calls only launch the switch on MusicRepo's scope, so this refresh
        // shows the state as it is right after the call returns.
        MusicNotificationHelper.update(context)
    }
}
