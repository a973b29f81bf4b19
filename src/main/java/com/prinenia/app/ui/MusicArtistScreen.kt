package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinenia.app.data.MusicArtistInfo
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 歌手页：歌手信息与热门歌曲。
@Composable
fun MusicArtistScreen(artistName: String, onBack: () -> Unit, onOpenPlayer: () -> Unit) {
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<MusicArtistInfo?>(null) }
    val loading = remember { mutableStateOf(true) }
    val songs = remember { mutableStateOf<List<MusicSong>>(emptyList()) }

    LaunchedEffect(artistName) {
        loading.value = true
        info.value = runCatching { MusicRepo.fetchArtistInfo(artistName) }.getOrNull()
        songs.value = runCatching { MusicRepo.fetchArtistSongs(artistName) }.getOrDefault(emptyList())
        loading.value = false
    }

    Column(Modifier.fillMaxSize().background(cardWhite)) {
        Row(Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BackIcon(onBack)
        }
        val header = ArtistHeaderItem(artistName, info, loading, songs, scope, onOpenPlayer)
        val list = songs.value
        val row = ArtistSongItem(list, songs, scope, onOpenPlayer)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 26.dp)) {
            item { header.Content(this) }
            items(list.size, ArtistSongKey({ i, song -> "${i}_${song.id}" }, list), ArtistSongContentType(list)) { i ->
                row.Content(this, i)
            }
        }
    }
}

// Replaces the queue with the songs, plays the one at index and opens the player.
fun playAt(scope: CoroutineScope, songs: MutableState<List<MusicSong>>, onOpenPlayer: () -> Unit, index: Int) {
    val list = songs.value
    scope.launch {
        MusicRepo.replaceQueueAndPlay(list, index)
        onOpenPlayer()
    }
}
