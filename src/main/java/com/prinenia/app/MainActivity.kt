/*
 * Startup activity. It sets up LocalStore and MusicRepo with this context before composing
 * AppRoot, so both stores are ready before any UI reads them. The back callback closes the
 * activity.
 */
package com.prinenia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.prinenia.app.data.LocalStore
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocalStore.init(this)
        MusicRepo.init(this)
        setContent { AppRoot(onBack = { finish() }) }
    }
}
