package com.prinonex.hunter.storage

import android.net.Uri

/** A saved file: where it is, its display name and its size in bytes. */
data class SavedFile(val uri: Uri, val displayName: String, val bytes: Long)
