/*
 * Chooses how a notebook's cover is drawn from the prefix of its coverFile string, and wraps that
 * drawing in a tappable card with an overflow menu. CoverView hands off to HardCoverBackground,
 * SimulatedCover or an AsyncImage of a project file. HardCoverView layers its menu button over a
 * full-size CoverView. The menu's open state is a remembered boolean: the button sets it and a
 * dismissal clears it.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImage
import com.jalvidor.livenote.R
import com.jalvidor.livenote.data.CoverStyle
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.SimulatedCover
import com.jalvidor.livenote.data.projectFileUri

/**
 * Renders a notebook cover. Supports four formats:
 * - "THEME:<theme_key>" → hard-cover theme background
 * - "STYLE:<STYLE_NAME>:<colorSeed>" → simulated cover with colorSeed
 * - Custom file path → custom image cover
 * - empty → default simulated cover
 */
@Composable
fun CoverView(
    liveNoteModel: LiveNoteModel,
    modifier: Modifier = Modifier
) {
    val coverFile = liveNoteModel.coverFile
    val context = LocalContext.current

    // Prefixed values must be tested before the generic non-empty case; otherwise a "THEME:" or
    // "STYLE:" value would be loaded as a file path.
    when {
        coverFile.startsWith("THEME:") -> {
            val themeKey = coverFile.removePrefix("THEME:")
            val theme = HardCoverThemes.byKey(themeKey)
            // When byKey returns null for the key, the default simulated cover is drawn instead.
            if (theme != null) {
                HardCoverBackground(theme, modifier)
            } else {
                SimulatedCover(liveNoteModel.name, modifier)
            }
        }
        coverFile.startsWith("STYLE:") -> {
            // For example, "STYLE:SOLID:42" splits into ["SOLID", "42"]. split always yields at
            // least one element, so parts[0] exists even for a bare "STYLE:".
            val parts = coverFile.removePrefix("STYLE:").split(":")
            // Any unrecognised style name, including an empty one, falls back to GRADIENT.
            val style = when (parts[0]) {
                "SOLID" -> CoverStyle.SOLID
                "PATTERN" -> CoverStyle.PATTERN
                else -> CoverStyle.GRADIENT
            }
            // A missing or non-numeric seed, as in "STYLE:PATTERN" or "STYLE:PATTERN:x", becomes
            // null.
            val colorSeed = if (parts.size > 1) parts[1].toIntOrNull() else null
            SimulatedCover(liveNoteModel.name, modifier, style, colorSeed)
        }
        coverFile.isNotEmpty() -> {
            // Any other non-empty value is a file inside the notebook's project, resolved by its
            // id and cropped to fill the bounds.
            AsyncImage(
                model = projectFileUri(context, liveNoteModel.id, coverFile),
                contentDescription = "封面",
                modifier = modifier,
                contentScale = ContentScale.Crop
            )
        }
        else -> {
            SimulatedCover(liveNoteModel.name, modifier)
        }
    }
}

/**
 * A [CoverView] that opens the notebook on a tap, with a menu to manage its pages, export it as a
 * PDF or delete it. Each menu action closes the menu before calling back.
 */
@Composable
fun HardCoverView(
    liveNoteModel: LiveNoteModel,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onManageChapters: () -> Unit,
    onDelete: () -> Unit,
    onExportPdf: () -> Unit = {},
) {
    // Kept with remember, so it lives through recomposition but is not saved across configuration
    // changes.
    val showMenu = remember { mutableStateOf(false) }
    Box(
        modifier = modifier.clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The cover gets a fresh modifier because the caller's modifier is already applied to the
        // outer box.
        CoverView(liveNoteModel, modifier = Modifier.fillMaxSize())
        Box(modifier = Modifier.align(Alignment.TopEnd)) {
            IconButton(onClick = { showMenu.value = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = null)
            }
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false },
            ) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.manage_pages)) },
                    onClick = {
                        showMenu.value = false
                        onManageChapters()
                    },
                )
                // The export and delete handlers are built by LiveNoteCoverFaceExportPdf and
                // LiveNoteCoverFaceDelete. Each one receives its callback and the shared menu
                // state.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.export_pdf)) },
                    onClick = LiveNoteCoverFaceExportPdf(onExportPdf, showMenu),
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.delete)) },
                    onClick = LiveNoteCoverFaceDelete(onDelete, showMenu),
                )
            }
        }
    }
}
