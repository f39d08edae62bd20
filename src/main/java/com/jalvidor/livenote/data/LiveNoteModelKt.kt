@file:JvmName("LiveNoteModelKt")

package com.jalvidor.livenote.data

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Each project keeps its files under filesDir/projects/<projectId>.
 */
fun projectsRootDir(context: Context): File = File(context.filesDir, "projects")

fun projectDir(context: Context, projectId: String): File = File(projectsRootDir(context), projectId)

/**
 * relativePath is resolved inside that project's directory.
 */
fun projectFileUri(context: Context, projectId: String, relativePath: String): Uri =
    Uri.fromFile(File(projectDir(context, projectId), relativePath))
