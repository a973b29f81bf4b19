/*
 * Deletes the given playlist through the repository, then resets the deleting flag and pending
 * selection and shows the returned message as a toast.
 */
package com.prinenia.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicUserPlaylist

suspend fun deletePlaylistFromHome(
   playlist: MusicUserPlaylist,
   context: Context,
   deletingPlaylist: MutableState<Boolean>,
   pendingDeletePlaylist: MutableState<MusicUserPlaylist?>
 ) {
  val message = MusicRepo.deletePlaylist(playlist)
  deletingPlaylist.value = false
  // Clearing the pending playlist to null after the call returns means the selection stays set
  // while the delete is running.
  pendingDeletePlaylist.value = null
  Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
