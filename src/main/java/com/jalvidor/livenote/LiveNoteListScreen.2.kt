package com.jalvidor.livenote

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream


@Composable
private fun SyncingIndicator() {
    val infiniteTransition = rememberInfiniteTransition(label = "sync")
    // Linear easing with Restart gives one even turn per second. Since 360° looks the same as 0°,
    // the restart shows no jump.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "syncRotation"
    )
    
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Sync,
        contentDescription = stringResource(R.string.syncing),
        modifier = Modifier
            .size(24.dp)
            .rotate(rotation),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * Unmapped names fall through unchanged, so the raw template name is shown.
 */
private fun templateDisplayName(context: Context, templateName: String): String {
    return when (templateName) {
        "Planner_H" -> context.getString(R.string.template_planner_h)
        "Planner_V" -> context.getString(R.string.template_planner_v)
        "MonthlyPlog-Black" -> context.getString(R.string.template_monthly_black)
        "MonthlyPlog-Paper" -> context.getString(R.string.template_monthly_paper)
        "MonthlyPlog-White" -> context.getString(R.string.template_monthly_white)
        "MonthlyPlog-Gray" -> context.getString(R.string.template_monthly_gray)
        "WeeklyPlog" -> context.getString(R.string.template_weekly)
        else -> templateName
    }
}

/**
 * Assets live inside the package and have no file path, so the PDF is copied into the cache and a
 * file Uri to that copy is returned. Any failure yields null.
 */
private fun getAssetPdfUri(context: Context, fileName: String): Uri? {
    try {
        val assetManager = context.assets
        val inputStream = assetManager.open("$fileName.pdf")
        // 创建一个临时文件来存储asset中的PDF
        val tempFile = File(context.cacheDir, "templates")
        if (!tempFile.exists()) {
            tempFile.mkdirs()
        }
        val outputFile = File(tempFile, "$fileName.pdf")
        // Without append this truncates, so each call for a name overwrites the same copy, e.g.
        // "WeeklyPlog" always lands at templates/WeeklyPlog.pdf.
        val outputStream = FileOutputStream(outputFile)
        
        outputStream.use { output ->
            inputStream.copyTo(output)
        }
        inputStream.close()
        
        // 返回临时文件的Uri
        return Uri.fromFile(outputFile)
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}
