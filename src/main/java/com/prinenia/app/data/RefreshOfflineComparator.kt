/*
 * Orders files newest first by last-modified time, by swapping the arguments.
 */
package com.prinenia.app.data

import java.io.File

class RefreshOfflineComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
