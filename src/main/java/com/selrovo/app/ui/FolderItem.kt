/*
 * Holds one folder row's texts, with a folder icon and "artist" type by default.
 */
package com.selrovo.app.ui

data class FolderItem(
    val title: String,
    val subtitle: String,
    val icon: String = "📁",
    val type: String = "artist"
)
