/*
 * Shows one note project's photos as a reorderable grid under a cover preview, with a bottom bar
 * for going back and picking new images. The latest project data comes from the view model's
 * project list, matched by id. A local list of file names drives the grid, so drags and deletions
 * show at once. Changes leave through the caller's callbacks: added photos, deleted photos and the
 * final order after each drag. Cover changes go straight to the view model. Each cell is drawn by
 * PhotoItem, whose menu and delete requests feed back into this screen's menu and dialog state.
 */
package com.jalvidor.livenote

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalvidor.livenote.component.CoverView
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.data.Orientation
import com.jalvidor.livenote.data.projectFileUri
import org.burnoutcrew.reorderable.ItemPosition
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.detectReorderAfterLongPress
import org.burnoutcrew.reorderable.rememberReorderableLazyGridState
import org.burnoutcrew.reorderable.reorderable

/**
 * All callbacks deal in bare file names, not URIs. Because onAddPhotos returns the saved names
 * directly, the picker result handler can append them to the grid right away.
 */
@Composable
fun PhotoManagementScreen(
    viewModel: LiveNoteViewModel,
    liveNoteModel: LiveNoteModel,
    onBack: () -> Unit,
    onDeletePhoto: (String) -> Unit,
    onReorderPhotos: (List<String>) -> Unit,
    onAddPhotos: (List<Uri>) -> List<String> // 返回保存的照片文件名列表
) {
    // Starts as the passed-in project and is replaced whenever a cover is set here or the edit
    // sheet saves. It is the fallback when the view model's list holds no project with this id.
    var selectedProject by remember { mutableStateOf(liveNoteModel) }
    // 待确认删除的照片
    var showDeleteDialog by remember { mutableStateOf<String?>(null) }
    // 当前展开菜单的照片
    var menuTarget by remember { mutableStateOf<String?>(null) }
    var showEditAfterCreate by remember { mutableStateOf(false) }

    // 使用 ViewModel 订阅项目集合的更新，确保改名或改封面立即反映
    val projects by viewModel.projects.collectAsState()
    // Looks up the newest copy by id on every recomposition, so renames or cover changes made
    // through the view model show here. If the id is missing from the list, the local copy is used
    // instead.
    val currentProject = projects.firstOrNull { it.id == selectedProject.id } ?: selectedProject

    // 选中的封面文件
    var selectedCover by remember {
        mutableStateOf(currentProject.coverFile)
    }

    // 如果 currentProject.coverFile 发生变化，更新本地 selectedCover
    LaunchedEffect(currentProject.coverFile) {
        selectedCover = currentProject.coverFile
    }

    // currentProject.photoFiles 变化时记录日志
    LaunchedEffect(currentProject.photoFiles) {
        android.util.Log.d("PhotoManagementScreen", "Photo files updated: ${currentProject.photoFiles.size} files")
    }

    // The grid's own ordered list of file names. It is kept apart from the project so a drag can
    // rearrange it step by step without a round trip through the view model.
    val items = remember { mutableStateListOf<String>() }
    
    // Runs once when the screen enters composition and seeds the grid. The distinct() call matters
    // because each name becomes part of a lazy grid key, and two equal keys are not allowed in one
    // grid.
    LaunchedEffect(Unit) {
        items.clear()
        items.addAll(currentProject.photoFiles.distinct())
        android.util.Log.d("PhotoManagementScreen", "Initial items: ${items.size}")
    }
    
    // 监听 currentProject.photoFiles 数量的变化，同步更新 items
    LaunchedEffect(currentProject.photoFiles.size) {
        items.clear()
        items.addAll(currentProject.photoFiles.distinct())
        android.util.Log.d("PhotoManagementScreen", "Items updated: ${items.size} items")
    }

    // 相册多选
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            val addedFileNames = onAddPhotos(uris)
            if (addedFileNames.isNotEmpty()) {
                // 将新添加的照片文件名添加到本地列表
                items.addAll(addedFileNames)
                android.util.Log.d("PhotoManagementScreen", "Items updated after adding: ${items.size} items")
            }
        }
    }

    val gridState = rememberLazyGridState()
    // Each onMove call moves one element. With [a, b, c], a move from 0 to 2 removes a, leaving
    // [b, c], then inserts it at 2, giving [b, c, a]. The full order is sent to onReorderPhotos
    // only in onDragEnd, so the caller gets one reorder per drag rather than one per step.
    val reorderState = rememberReorderableLazyGridState(
        gridState = gridState,
        onMove = { from: ItemPosition, to: ItemPosition ->
            // from/to: ItemPosition(index=Int, key)
            val moved = items.removeAt(from.index)
            items.add(to.index, moved)
        },
        onDragEnd  = { _: Int, _: Int ->
            onReorderPhotos(items.toList())
        }
    )

    // Keeps everything clear of the system bars. The weighted column below takes all the height
    // the bottom bar leaves.
    Column(modifier = Modifier.systemBarsPadding()) {
        // 封面预览 + 右侧标题
        Column(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f)
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // The first padding spaces the card from the top, the background paints the rounded
            // card, and the second padding insets the contents inside it.
            Row(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth()
                    .background(color = MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(12.dp))
                    .padding(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .size(
                            width = 120.dp,
                            height = 160.dp,
                        )
                        .clip(RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The preview reads selectedProject, not currentProject, so it follows covers
                    // set on this screen and saves from the edit sheet.
                    CoverView(selectedProject)
                }

                Spacer(modifier = Modifier.width(12.dp))

                Column(
                    modifier = Modifier.height(160.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Reads currentProject, so a rename through the view model shows here at once.
                    Text(
                        text = currentProject.name,
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                    // The weighted spacer pushes the button to the bottom of the 160dp column,
                    // level with the cover's lower edge.
                    Spacer(modifier = Modifier.weight(1f))
                    // Only raises the flag; the edit sheet itself is composed after the main
                    // layout.
                    Button(onClick = { showEditAfterCreate = true }) {
                        Text("编辑封面")
                    }
                }
            }

            if (items.isNotEmpty()) {
                // 根据方向设置计算网格单元格大小
                val cellSize = if (selectedProject.orientation == Orientation.VERTICAL) 80.dp else 120.dp
                
                // Orientation only sets the minimum cell width, and Adaptive fits as many columns
                // as that allows. For example, with 312dp left after padding and 12dp spacing, an
                // 80dp minimum gives (312 + 12) / (80 + 12) = 3 columns, and 120dp gives (312 +
                // 12) / (120 + 12) = 2. One reorderState supplies both the modifiers and the grid
                // state. A drag starts only after a long press, so short taps still reach the menu
                // button.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(cellSize),
                    modifier = Modifier
                        .fillMaxSize()
                        .reorderable(reorderState)
                        .detectReorderAfterLongPress(reorderState),
                    state = reorderState.gridState,
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each key joins the project id and the file name, and ReorderableItem gets
                    // the same string so the dragged cell matches its grid entry. The cover badge
                    // is judged against currentProject, so it moves once the view model holds the
                    // new cover. Setting a cover copies the newest project with the new cover
                    // file, pushes it to the view model and stores it locally, so the preview and
                    // the fallback copy agree.
                    items(items, key = { "${currentProject.id}_$it" }) { photo ->
                        ReorderableItem(reorderState, key = "${currentProject.id}_$photo") { _ ->
                            PhotoItem(
                                projectId = currentProject.id,
                                photoFileName = photo,
                                isCover = photo == currentProject.coverFile,
                                onDelete = { showDeleteDialog = photo },
                                onShowMenu = { menuTarget = photo },
                                onDismissMenu = { menuTarget = null },
                                showMenu = menuTarget == photo,
                                onSetCover = {
                                    val updated = currentProject.copy(coverFile = photo)
                                    viewModel.updateProject(updated)
                                    selectedProject = updated
                                }
                            )
                        }
                    }
                }
            } else {
                // 空状态提示
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The add icon here is only a hint; picking is started by the button in
                        // the bottom bar.
                        Icon(
                            imageVector = Icons.Filled.Add,
                            contentDescription = "暂无图片",
                            modifier = Modifier.size(64.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "暂无图片",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            text = "点击右下角按钮添加图片",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }

        // 底部操作栏
        Row(modifier = Modifier.padding(horizontal = 32.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back only calls onBack. Changes have already been passed out through the callbacks
            // as they happened.
            ActionButton(
                modifier = Modifier,
                image = R.drawable.chevron_backward,
                action = { onBack() }
            )
            Spacer(modifier = Modifier.weight(1f))
            // Launches the multi-select picker registered above, limited to images, so several can
            // be chosen at once.
            FloatingActionButton(
                onClick = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier.size(44.dp)
            ) { Icon(Icons.Filled.Add, contentDescription = "添加照片") }
        }
    }

    // 弹出编辑封面的 Bottom Sheet
    if (showEditAfterCreate) {
        // The sheet edits the live copy, so photos added, deleted or reordered here are kept. A
        // save updates both the view model and selectedProject.
        EditProjectMetaBottomSheet(
            project = currentProject,
            onDismiss = { showEditAfterCreate = false },
            onUpdateNote = { updated ->
                viewModel.updateProject(updated)
                selectedProject = updated
            }
        )
    }

    // 删除确认弹窗
    showDeleteDialog?.let { photo ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog = null },
            confirmButton = {
                TextButton(onClick = {
                    // 删除对话框确认按钮的回调
                    onDeletePhoto(photo)
                    items.remove(photo)
                    showDeleteDialog = null
                    menuTarget = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = null }) { Text("取消") }
            },
            title = { Text("删除照片") },
            text = {
                if (photo == currentProject.coverFile) {
                    // Only the wording differs for the cover photo. In both cases the confirm
                    // button calls onDeletePhoto, removes the name from the grid and closes any
                    // open menu.
                    Text("这是封面图片，删除后将自动选择第一张图片作为封面。")
                } else {
                    Text("删除后将无法恢复。")
                }
            }
        )
    }
}

/**
 * Draws one grid cell. The image fills the cell width and is scaled to fit whole, a badge marks
 * the cover at the top-left, and a menu button sits at the top-right. It keeps no state of its
 * own: whether the menu is open comes from showMenu, and every choice goes back through the
 * callbacks.
 */
@Composable
fun PhotoItem(
    projectId: String,
    photoFileName: String,
    isCover: Boolean,
    onDelete: () -> Unit,
    onShowMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    showMenu: Boolean,
    onSetCover: () -> Unit
) {
    val context = LocalContext.current
    // The URI is rebuilt from the project id and file name on each composition and handed to
    // Coil's AsyncImage to load.
    val uri = projectFileUri(context, projectId, photoFileName)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.TopEnd
    ) {
        AsyncImage(
            model = uri,
            contentDescription = photoFileName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        if (isCover) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.8f), shape = RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) { Text("封面", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall) }
        }
        // 更多菜单按钮
        Box(contentAlignment = Alignment.TopStart) {
            // Only reports the tap; the parent then sets menuTarget. That field holds a single
            // name, so at most one cell's menu is open at a time.
            IconButton(onClick = onShowMenu) {
                Icon(Icons.Filled.MoreVert, contentDescription = "更多")
            }
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { onDismissMenu() },
                modifier = Modifier.background(MaterialTheme.colorScheme.surface)
            ) {
                // Each item closes the menu before acting, so the menu is already dismissed when
                // the cover changes or the delete dialog appears.
                DropdownMenuItem(
                    text = { Text("设置为封面") },
                    onClick = {
                        onDismissMenu()
                        onSetCover()
                    },
                    colors = MenuDefaults.itemColors(textColor = Color.White, leadingIconColor = Color.White)
                )
                DropdownMenuItem(
                    text = { Text("删除照片") },
                    onClick = {
                        onDismissMenu()
                        onDelete()
                    },
                    colors = MenuDefaults.itemColors(textColor = Color.White, leadingIconColor = Color.White)
                )
            }
        }
    }
}
