package com.prinenia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.prinenia.app.data.LocalStore
import com.prinenia.app.data.MusicRepo

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocalStore.init(this)
        MusicRepo.init(this)
        setContent { }  // M1: AppRoot is still parked (sharedui); restored to AppRoot(onBack = { finish() }) when it compiles
    }
}
