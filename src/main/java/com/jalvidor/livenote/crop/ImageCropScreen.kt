/*
 * Shows an image in a bottom sheet that slides up over a dimmed backdrop, lets the user mark a
 * crop region through CropMaskView, and turns the resulting MaskPath into a saved PNG.
 * ImageCropBottomSheet decodes the URI only to learn its aspect ratio and to know when to swap the
 * spinner for the crop view, while AsyncImage loads the displayed image separately.
 * applyCropMaskAndSave rebuilds how the image was fitted into MaskPath.viewSize to map the mask
 * from view coordinates to bitmap pixels, then cuts the bounding rectangle. It hands that
 * rectangle to applyShapeMask, which uses createShapePath and the star and polygon helpers to
 * clear everything outside the chosen shape.
 */
package com.jalvidor.livenote.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.util.Log
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import java.io.FileOutputStream

/**
 * The sheet is 300.dp wide and its height follows the decoded aspect ratio. It closes either after
 * a backdrop tap and the slide-out animation, or directly after a crop is confirmed, in which case
 * onCropComplete runs before onDismiss.
 */
@Composable
fun ImageCropBottomSheet(
    imageUri: Uri, // 图片URI
    onDismiss: () -> Unit,
    onCropComplete: (MaskPath) -> Unit,
    type: CropType = CropType.RECTANGLE
) {
    // Stays null until decoding succeeds; in this function it is only tested for null, to choose
    // between the crop view and the spinner.
    var imageBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // 记录图片比例（宽/高）
    var imageAspectRatio by remember { mutableStateOf(1f) }
    val context = LocalContext.current
    val density = LocalDensity.current

    // 加载图片位图，按URI类型处理
    LaunchedEffect(imageUri) {
        // The local result means state is written once and only after a successful decode; a
        // decoder returning null leaves the state untouched and the spinner showing.
        var bitmap: Bitmap? = null

        // Any exception while opening or decoding is logged and swallowed, so a failed load keeps
        // the loading indicator on screen.
        try {
            // 根据URI类型选择不同的加载方式
            when (imageUri.scheme) {
                "file" -> {
                    // 处理文件路径
                    val filePath = imageUri.path
                    // A file URI without a path is skipped, leaving bitmap null.
                    if (filePath != null) {
                        val file = File(filePath)
                        bitmap = BitmapFactory.decodeFile(file.absolutePath)

                    }
                }
                "content" -> {
                    // 处理内容URI
                    context.contentResolver.openInputStream(imageUri)?.use { stream ->
                        bitmap = BitmapFactory.decodeStream(stream)

                    }
                }
                else -> {
                    // 尝试将URI作为文件路径加载
                    val file = File(imageUri.toString())
                    // A URI with no scheme or another scheme is tried as a plain file path built
                    // from the whole URI string, and is decoded only when that file exists.
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.absolutePath)

                    }
                }
            }

            // 如果成功加载了位图，更新状态
            bitmap?.let {
                imageBitmap = it
                // Width over height, e.g. a 1200x800 image gives 1.5.
                imageAspectRatio = it.width.toFloat() / it.height
            }
        } catch (e: Exception) {
            Log.e("ImageCrop", "Failed to load image: ${e.message}", e)
            e.printStackTrace()
        }
    }

    // Until the bitmap loads the ratio is 1, so the sheet starts at 300 + 30 = 330.dp; a 1.5 ratio
    // gives 200 + 30 = 230.dp, and a 0.5 ratio gives 630.dp, which is capped to 450.dp.
    val widthDp = 300.dp
    // 计算图片高度：保持宽度300.dp，按图片比例算高度
    val imageHeightDp = with(density) {
        (widthDp.toPx() / imageAspectRatio).toDp()
    }
    // 顶部Padding
    val paddingDp = 30.dp
    // 最终弹窗高度 = 图片高度 + 顶部Padding，最多450.dp
    val totalSheetHeight = (imageHeightDp + paddingDp).coerceAtMost(450.dp)
    // 控制弹窗显示和隐藏的状态
    var isVisible by remember { mutableStateOf(false) }

    // 在组件首次加载时设置为可见
    LaunchedEffect(Unit) {
        // Because the state starts false, the animated offset begins at the hidden value (sheet
        // height plus 20.dp); switching to true after the first composition animates it to -20.dp,
        // producing the slide-in.
        isVisible = true
    }

    // 动画完成监听器
    val bottomOffset = animateDpAsState(targetValue = if (isVisible) (-20).dp else totalSheetHeight + 20.dp,
        animationSpec = tween(
            durationMillis = 300
        ),
        finishedListener = {
            if (!isVisible) {
                // 隐藏动画结束后调用onDismiss回调
                onDismiss()
            }
        },
        label = "bottomOffset"
    )

    // Tapping the dimmed backdrop only sets isVisible to false; onDismiss is called later by the
    // finishedListener, once the 300 ms slide-out has ended.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // 点击背景时触发消失动画
                isVisible = false
            },
        contentAlignment = Alignment.BottomCenter
    ) {
        // The empty clickable consumes taps inside the sheet so they never reach the backdrop
        // handler and close it.
        Surface(
            modifier = Modifier
                .width(widthDp) // 宽度保持不变
                .height(totalSheetHeight) // 高度=图片高度+顶部Padding
                .systemBarsPadding()
                .offset(y = bottomOffset.value)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // 消费点击事件，阻止向上传递
                },
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFFF5F5F5)
        ) {
            // 抽取被裁剪的内容
            val imageContent: @Composable () -> Unit = {
                val imageModel: Any = when {
                    // For file URIs Coil is given a File, built from the raw URI string when the
                    // path is null.
                    imageUri.scheme == "file" -> {
                        // 对于file类型的URI，转换为File加载
                        File(imageUri.path ?: imageUri.toString())
                    }
                    // Content URIs whose path contains /project_files/ are redirected to the app's
                    // own copy under filesDir/projects. For example, a path ending in
                    // /project_files/abc/cropped_1.png becomes
                    // filesDir/projects/abc/cropped_1.png, which is the same tree
                    // applyCropMaskAndSave writes to.
                    imageUri.scheme == "content" -> {
                        // 检查是否是已裁剪的图片，如果是则从app内部存储直接读取
                        if (imageUri.path?.contains("/project_files/") == true) {
                            val uriParts = imageUri.path?.split("/project_files/")
                            // Exactly two parts are required, so a path containing the marker
                            // twice falls back to loading the URI itself.
                            if (uriParts?.size == 2) {
                                val relativePath = uriParts[1]
                                // 构建项目文件的完整路径
                                val file = File(context.filesDir, "projects/$relativePath")
                                if (file.exists()) {

                                    file
                                } else {
                                    // If the mapped file is missing, the original URI is passed to
                                    // Coil unchanged.
                                    imageUri
                                }
                            } else {
                                imageUri
                            }
                        } else {
                            // 其他content类型的URI，直接使用原来的URI加载
                            imageUri
                        }
                    }
                    else -> {
                        // 对于其他类型的URI，尝试转换为File
                        val file = File(imageUri.toString())
                        // Same rule as the decoding branch above: a file built from the whole URI
                        // string if it exists, otherwise the URI.
                        if (file.exists()) file else imageUri
                    }
                }

                AsyncImage(
                    model = imageModel,
                    contentDescription = "待裁剪图片",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }

            // The crop view appears only after the decode in the effect succeeds, even though
            // AsyncImage loads the image on its own.
            if (imageBitmap != null) {
                // Confirming reports the mask and then calls onDismiss directly without changing
                // isVisible, so on this path neither the slide-out animation nor its
                // finishedListener takes part.
                CropMaskView(
                    content = imageContent, // 传递抽取的包裹内容
                    onConfirm = { maskPath ->
                        // 将maskPath传递给外部后关闭
                        onCropComplete(maskPath)
                        onDismiss()
                    },
                    initialCropType = type
                )
            } else {
                // 加载中指示器
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

/**
 * 根据掩码路径裁剪并保存最终图片
 * projectId用于确定存储路径
 */
fun applyCropMaskAndSave(
    context: Context,
    imageUri: Uri,
    maskPath: MaskPath,
    projectId: String
): Pair<Uri, Float>? {
    // Decodes the full image and rebuilds the ContentScale.Fit layout inside maskPath.viewSize to
    // convert view coordinates to pixels. It then cuts the mask's bounding box, masks it to the
    // shape and writes a PNG into the project directory. It returns the file URI with the output
    // width/height ratio, or null on any exception.
    try {
        val inputStream = context.contentResolver.openInputStream(imageUri)
        val originalBitmap = BitmapFactory.decodeStream(inputStream)
        // A URI that cannot be opened yields a null stream and a null bitmap; reading its width
        // then throws, and the catch returns null.
        inputStream?.close()

        // 计算图片在视图中的缩放和偏移
        val viewSize = maskPath.viewSize

        // 按照图片在视图中的实际大小和偏移计算
        val imageAspectRatio = originalBitmap.width.toFloat() / originalBitmap.height.toFloat()
        // Float ratio of the view that hosted the mask, compared below with the image ratio to
        // decide which axis the Fit layout filled.
        val viewAspectRatio = viewSize.width / viewSize.height

        var offsetX = 0f
        var offsetY = 0f
        var displayWidth: Float
        var displayHeight: Float

        // Mirrors ContentScale.Fit: a relatively wider image fills the view width and is centred
        // vertically. For example, a 2000x1000 image in a 300x400 view has a ratio of 2, which is
        // above 0.75, so it shows at 300x150 with offsetY 125, and pixelScale becomes 2000 / 300 ≈
        // 6.67 pixels per view unit.
        if (imageAspectRatio > viewAspectRatio) {
            // 图片在视图中水平填满
            displayWidth = viewSize.width
            displayHeight = viewSize.width / imageAspectRatio
            offsetY = (viewSize.height - displayHeight) / 2
        } else {
            // 图片在视图中垂直填满
            displayHeight = viewSize.height
            // A relatively taller image fills the height and is centred horizontally; because Fit
            // scales both axes equally, dividing by displayWidth alone gives the scale for x and
            // y.
            displayWidth = viewSize.height * imageAspectRatio
            offsetX = (viewSize.width - displayWidth) / 2
        }

        // 计算图片原始像素与屏幕显示像素的比例
        val pixelScale = originalBitmap.width.toFloat() / displayWidth

        // 裁剪区域的位置和大小
        var cropX: Int
        var cropY: Int
        var cropWidth: Int
        var cropHeight: Int

        // 计算裁剪区域（基于掩码路径的位置和大小）
        if (maskPath.cropType == CropType.DRAW && maskPath.points.isNotEmpty()) {
            // 对于DRAW类型，使用所有路径点计算裁剪区域
            val pathPoints = maskPath.points

            // 将所有路径点从视图坐标转换为图片坐标
            val imagePoints = pathPoints.map { point ->
                val x = (point.x - offsetX) * pixelScale
                val y = (point.y - offsetY) * pixelScale
                // Each drawn point moves from view space to bitmap pixels by removing the
                // letterbox offset and scaling; points outside the image become negative or exceed
                // its size.
                Pair(x, y)
            }

            // 找到路径点的最小和最大坐标
            val minX = imagePoints.minOf { it.first }
            val minY = imagePoints.minOf { it.second }
            val maxX = imagePoints.maxOf { it.first }
            // minOf and maxOf throw on an empty list, which the isNotEmpty check in the branch
            // condition rules out.
            val maxY = imagePoints.maxOf { it.second }

            // 使用路径点计算裁剪区域
            cropX = minX.toInt().coerceAtLeast(0)
            cropY = minY.toInt().coerceAtLeast(0)
            // The width runs from max(minX, 0) to maxX, so the part of the stroke left of the
            // image is dropped, and the result is capped at the bitmap width remaining after
            // cropX. For example, minX -50 and maxX 400 give cropX 0 and a width of 400.
            cropWidth = (maxX - minX.coerceAtLeast(0f)).toInt().coerceAtMost(originalBitmap.width - cropX)
            cropHeight = (maxY - minY.coerceAtLeast(0f)).toInt().coerceAtMost(originalBitmap.height - cropY)
        } else {
            // 基于位置和大小计算裁剪区域
            val actualCenterX = maskPath.position.x - offsetX
            // position is the shape's centre in view units; removing the Fit offset makes it
            // relative to the displayed image's top-left corner.
            val actualCenterY = maskPath.position.y - offsetY

            // 将视图坐标转换为图片像素坐标
            val imageLeft = (actualCenterX - maskPath.shapeSize.width / 2) * pixelScale
            // Continuing the 6.67 example with a position of (150, 200), the centre becomes (150,
            // 75) after the offset. A 100x50 shape then gives left (150 - 50) x 6.67 ≈ 667, top
            // (75 - 25) x 6.67 ≈ 333 and a size of about 667x333 pixels.
            val imageTop = (actualCenterY - maskPath.shapeSize.height / 2) * pixelScale
            val imageWidth = maskPath.shapeSize.width * pixelScale
            val imageHeight = maskPath.shapeSize.height * pixelScale

            // 确保裁剪区域在图片范围内（越过左、上边缘的部分从尺寸中扣除）
            cropX = imageLeft.toInt().coerceAtLeast(0)
            cropY = imageTop.toInt().coerceAtLeast(0)
            // A negative left edge is added to the width so only the on-image part survives:
            // imageLeft -100 with width 600 yields cropX 0 and cropWidth 500, which is then capped
            // to what remains right of cropX.
            cropWidth = (imageWidth + imageLeft.coerceAtMost(0f)).toInt().coerceAtMost(originalBitmap.width - cropX)
            cropHeight = (imageHeight + imageTop.coerceAtMost(0f)).toInt().coerceAtMost(originalBitmap.height - cropY)
        }

        // 先裁剪矩形区域
        val croppedBitmap = Bitmap.createBitmap(
            originalBitmap,
            cropX.coerceAtLeast(0),
            cropY.coerceAtLeast(0),
            cropWidth.coerceAtMost(originalBitmap.width - cropX.coerceAtLeast(0)),
            cropHeight.coerceAtMost(originalBitmap.height - cropY.coerceAtLeast(0))
        )

        // 再应用形状遮罩，传入cropX和cropY
        val maskedBitmap = applyShapeMask(croppedBitmap, maskPath, pixelScale, offsetX, offsetY, cropX.toFloat(), cropY.toFloat())

        // 获取项目目录
        val projectDir = File(context.filesDir, "projects/$projectId")
        // mkdirs creates filesDir/projects/<projectId> and any missing parents on the first save.
        if (!projectDir.exists()) {
            projectDir.mkdirs()
        }
        
        // 创建唯一文件名
        val timestamp = System.currentTimeMillis()
        // The name is built from the current time in milliseconds, and PNG keeps the transparent
        // area outside the shape.
        val fileName = "cropped_${timestamp}.png"
        val outputFile = File(projectDir, fileName)
        
        // 保存裁剪后的图片到项目目录
        FileOutputStream(outputFile).use { out ->
            maskedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        // 返回项目目录中的URI
        val fileUri = Uri.fromFile(outputFile)
        // Ratio of the saved image, e.g. a 667x333 crop gives about 2.0; it is read before the
        // bitmaps are recycled below.
        val aspectRatio = maskedBitmap.width.toFloat() / maskedBitmap.height

        // 释放资源
        originalBitmap.recycle()
        // Recycling happens only after compress has finished writing, since all three bitmaps are
        // in use up to that point.
        croppedBitmap.recycle()
        maskedBitmap.recycle()

        return Pair(fileUri, aspectRatio)
    } catch (e: Exception) {
        // Every failure ends here with null, including a crop rectangle of zero width or height,
        // which Bitmap.createBitmap rejects by throwing.
        e.printStackTrace()
        return null
    }
}

/**
 * 应用形状遮罩到图片
 */
private fun applyShapeMask(
    bitmap: Bitmap,
    maskPath: MaskPath,
    pixelScale: Float,
    viewOffsetX: Float,
    viewOffsetY: Float,
    cropX: Float,  // 裁剪起始X坐标
    cropY: Float   // 裁剪起始Y坐标
): Bitmap {
    // The result has the cropped size and starts fully transparent in ARGB_8888.
    val width = bitmap.width
    val height = bitmap.height
    val resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(resultBitmap)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 传入cropX和cropY
    val path = createShapePath(maskPath, width.toFloat(), height.toFloat(), pixelScale, viewOffsetX, viewOffsetY, cropX, cropY)
    // The shape is drawn first as an opaque anti-aliased fill, so the destination alpha now
    // outlines the shape.
    canvas.drawPath(path, paint)
    // SRC_IN keeps source pixels only where the destination already has alpha, so the bitmap drawn
    // next shows inside the shape and stays transparent elsewhere; the path must therefore be
    // drawn before the bitmap.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(bitmap, 0f, 0f, paint)

    return resultBitmap
}

/**
 * Builds the mask outline in the cropped bitmap's own pixel space, from 0 to width and 0 to
 * height. Preset shapes fill or centre inside that box, while DRAW uses the view offset, scale and
 * crop origin to re-project the user's stroke.
 */
private fun createShapePath(
    maskPath: MaskPath,
    width: Float,
    height: Float,
    pixelScale: Float,
    viewOffsetX: Float,
    viewOffsetY: Float,
    cropX: Float,  // 裁剪的X坐标
    cropY: Float   // 裁剪的Y坐标
): Path {
    val path = Path()
    // Centre of the crop, used by the circle, star and polygon shapes.
    val centerX = width / 2
    val centerY = height / 2
    when (maskPath.cropType) {
        // These three keep the whole rectangle, since the rectangular cut already has the needed
        // outline.
        CropType.RECTANGLE, CropType.SQUARE, CropType.QUAD_SQUARE -> {
            path.addRect(0f, 0f, width, height, Path.Direction.CW)
        }
        CropType.CIRCLE -> {
            // The radius is half the shorter side, so a 400x200 crop gets a centred circle of
            // radius 100, and the areas to its left and right are cleared.
            path.addCircle(centerX, centerY, minOf(width, height) / 2, Path.Direction.CW)
        }
        CropType.ELLIPSE -> {
            path.addOval(0f, 0f, width, height, Path.Direction.CW)
        }
        CropType.ROUND_SQUARE -> {
            // The corner radius is 15% of the shorter side, e.g. a 200x100 crop gets a 15 pixel
            // radius.
            val cornerRadius = minOf(width, height) * 0.15f
            path.addRoundRect(0f, 0f, width, height, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        CropType.HEART -> {
            // Each triple holds the first control point, second control point and end point of one
            // cubic segment, as x,y fractions that are scaled by width and height below, so the
            // shape stretches with the crop's aspect ratio.
            val bezierPoints = listOf<Triple<FloatArray, FloatArray, FloatArray>>(
                Triple(floatArrayOf(0.49824947f, 1.0f), floatArrayOf(0.4943278f, 0.9977404f), floatArrayOf(0.48821646f, 0.9932084f)),
                Triple(floatArrayOf(0.42397287f, 0.945948f), floatArrayOf(0.36263654f, 0.89441097f), floatArrayOf(0.30419508f, 0.83861f)),
                Triple(floatArrayOf(0.24575359f, 0.7828091f), floatArrayOf(0.19370802f, 0.7244932f), floatArrayOf(0.14804597f, 0.6636879f)),
                Triple(floatArrayOf(0.10238393f, 0.6028698f), floatArrayOf(0.06629718f, 0.54108155f), floatArrayOf(0.03977336f, 0.47832304f)),
                Triple(floatArrayOf(0.0132619105f, 0.4155645f), floatArrayOf(0.0f, 0.35357198f), floatArrayOf(0.0f, 0.2923454f)),
                Triple(floatArrayOf(0.0f, 0.23388909f), floatArrayOf(0.010564992f, 0.18277332f), floatArrayOf(0.031694975f, 0.13901088f)),
                Triple(floatArrayOf(0.05282496f, 0.095261194f), floatArrayOf(0.08153848f, 0.061149977f), floatArrayOf(0.11786028f, 0.036689986f)),
                Triple(floatArrayOf(0.15418208f, 0.012229996f), floatArrayOf(0.19553895f, 0.0f), floatArrayOf(0.24191852f, 0.0f)),
                Triple(floatArrayOf(0.2794032f, 0.0f), floatArrayOf(0.31176624f, 0.007251187f), floatArrayOf(0.33903232f, 0.021766327f)),
                Triple(floatArrayOf(0.3662984f, 0.03628147f), floatArrayOf(0.3894944f, 0.054486033f), floatArrayOf(0.4086326f, 0.076405555f)),
                Triple(floatArrayOf(0.42775846f, 0.09832508f), floatArrayOf(0.44391522f, 0.120206304f), floatArrayOf(0.45707816f, 0.1420237f)),
                Triple(floatArrayOf(0.46532977f, 0.155875f), floatArrayOf(0.47261637f, 0.16529644f), floatArrayOf(0.47895044f, 0.17028801f)),
                Triple(floatArrayOf(0.48528448f, 0.17527957f), floatArrayOf(0.49228656f, 0.17776899f), floatArrayOf(0.49996907f, 0.17776899f)),
                Triple(floatArrayOf(0.5076887f, 0.17776899f), floatArrayOf(0.5145918f, 0.17516468f), floatArrayOf(0.52067846f, 0.16996884f)),
                Triple(floatArrayOf(0.5267527f, 0.16476025f), floatArrayOf(0.5341259f, 0.15545371f), floatArrayOf(0.5428105f, 0.1420237f)),
                Triple(floatArrayOf(0.556827f, 0.120589286f), floatArrayOf(0.57340443f, 0.09891232f), floatArrayOf(0.59254265f, 0.07698003f)),
                Triple(floatArrayOf(0.6116685f, 0.055060513f), floatArrayOf(0.63466656f, 0.03675382f), floatArrayOf(0.6615491f, 0.022047184f)),
                Triple(floatArrayOf(0.6884317f, 0.0073533165f), floatArrayOf(0.7205844f, 0.0f), floatArrayOf(0.7580196f, 0.0f)),
                Triple(floatArrayOf(0.8044116f, 0.0f), floatArrayOf(0.8458674f, 0.012229996f), floatArrayOf(0.8824119f, 0.036689986f)),
                Triple(floatArrayOf(0.918944f, 0.061149977f), floatArrayOf(0.94766986f, 0.095261194f), floatArrayOf(0.96860194f, 0.13901088f)),
                Triple(floatArrayOf(0.98953396f, 0.18277332f), floatArrayOf(1.0f, 0.23388909f), floatArrayOf(1.0f, 0.2923454f)),
                Triple(floatArrayOf(1.0f, 0.35357198f), floatArrayOf(0.9867505f, 0.4155645f), floatArrayOf(0.96022666f, 0.47832304f)),
                Triple(floatArrayOf(0.9337028f, 0.54108155f), floatArrayOf(0.8976037f, 0.6028698f), floatArrayOf(0.8519293f, 0.6636879f)),
                Triple(floatArrayOf(0.80625486f, 0.7244932f), floatArrayOf(0.75418454f, 0.7828091f), floatArrayOf(0.6957554f, 0.83861f)),
                Triple(floatArrayOf(0.63731396f, 0.89441097f), floatArrayOf(0.5759653f, 0.945948f), floatArrayOf(0.51173407f, 0.9932084f)),
                Triple(floatArrayOf(0.50561035f, 0.9977404f), floatArrayOf(0.50168866f, 1.0f), floatArrayOf(0.49996907f, 1.0f))
            )
            // The path starts at the first triple's first control point, and each cubicTo
            // continues from the end point of the previous segment.
            path.moveTo(bezierPoints[0].first[0] * width, bezierPoints[0].first[1] * height)
            bezierPoints.forEach { triple ->
                val first = triple.first
                val second = triple.second
                val third = triple.third
                path.cubicTo(
                    first[0] * width,  first[1] * height,   // 控制点1
                    second[0] * width, second[1] * height,  // 控制点2
                    third[0] * width,  third[1] * height    // 终点
                )
            }
            // close joins the last end point back to the starting point.
            path.close()
        }
        CropType.STAR -> {
            // Five tips with an inner radius of 0.38 of the outer one; the two cases below use 6
            // tips at 0.5 and 4 tips at 0.28.
            addStarPath(path, centerX, centerY, width, height, 5, 0.38f)
        }
        CropType.HEXAGONAL_STAR -> {
            addStarPath(path, centerX, centerY, width, height, 6, 0.5f)
        }
        CropType.QUADRANGULAR -> {
            addStarPath(path, centerX, centerY, width, height, 4, 0.28f)
        }
        CropType.HEXAGON -> {
            // A hexagon inscribed in the circle whose radius is half the shorter side, starting
            // from the top vertex.
            addPolygonPath(path, centerX, centerY, width, height, 6)
        }
        CropType.DIAMOND -> {
            // 菱形路径
            path.moveTo(width / 2, 0f)
            // The diamond's vertices are the midpoints of the four edges, so it touches every
            // border of the crop.
            path.lineTo(width, height / 2)
            path.lineTo(width / 2, height)
            path.lineTo(0f, height / 2)
            path.close()
        }
        CropType.DRAW -> {
            // 使用所有路径点创建自由形状
            if (maskPath.points.isNotEmpty()) {
                // Uses the same conversion as the crop rectangle, then subtracts the crop origin
                // so the points land in the cropped bitmap; coerceIn pins any point outside the
                // crop to its nearest edge.
                val pathPoints = maskPath.points
                // 将所有路径点从视图坐标转换为裁剪后的图片坐标
                val convertedPoints = pathPoints.map { point ->
                    val x = (point.x - viewOffsetX) * pixelScale
                    val y = (point.y - viewOffsetY) * pixelScale
                    // 减去裁剪起始位置，使路径点对应到裁剪后的图片坐标
                    PointF(
                        (x - cropX).coerceIn(0f, width),
                        (y - cropY).coerceIn(0f, height)
                    )
                }
                // A polyline needs at least two points; a single point falls back to keeping the
                // whole rectangle, as an empty list does below.
                if (convertedPoints.size > 1) {
                    path.moveTo(convertedPoints[0].x, convertedPoints[0].y)
                    for (i in 1 until convertedPoints.size) {
                        path.lineTo(convertedPoints[i].x, convertedPoints[i].y)
                    }
                    path.close()
                } else {
                    path.addRect(0f, 0f, width, height, Path.Direction.CW)
                }
            } else {
                path.addRect(0f, 0f, width, height, Path.Direction.CW)
            }
        }
        else -> {

        }

    }
    return path
}

/**
 * 添加星形路径
 * @param path 路径对象
 * @param centerX 中心X坐标
 * @param centerY 中心Y坐标
 * @param width 宽度
 * @param height 高度
 * @param points 星形角的数量
 * @param innerRadiusRatio 内半径与外半径的比例
 */
private fun addStarPath(
    path: Path,
    centerX: Float,
    centerY: Float,
    width: Float,
    height: Float,
    points: Int,
    innerRadiusRatio: Float
) {
    // Tips lie on a circle whose radius is half the shorter side, and notches lie on a smaller
    // circle scaled by innerRadiusRatio.
    val outerRadius = minOf(width, height) / 2
    val innerRadius = outerRadius * innerRadiusRatio
    // π / points is the angle from one tip to the following notch, so 2 × points vertices complete
    // the full turn; with 5 points that is 36 degrees.
    val angleStep = Math.PI / points

    for (i in 0 until points * 2) {
        val angle = (angleStep * i).toFloat()
        // Even indices are outer tips and odd indices are inner notches.
        val radius = if (i % 2 == 0) outerRadius else innerRadius
        // Subtracting π/2 moves the start to straight up, because screen y grows downward; i = 0
        // lands at (centerX, centerY - outerRadius).
        val x = centerX + radius * Math.cos((angle - Math.PI.toFloat() / 2).toDouble()).toFloat()
        val y = centerY + radius * Math.sin((angle - Math.PI.toFloat() / 2).toDouble()).toFloat()

        if (i == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }
    // close draws the last edge back to the first tip.
    path.close()
}

/**
 * 添加多边形路径
 * @param path 路径对象
 * @param centerX 中心X坐标
 * @param centerY 中心Y坐标
 * @param width 宽度
 * @param height 高度
 * @param sides 边数
 */
private fun addPolygonPath(
    path: Path,
    centerX: Float,
    centerY: Float,
    width: Float,
    height: Float,
    sides: Int
) {
    val radius = minOf(width, height) / 2
    // The angle between vertices is 2π / sides, which is 60 degrees for a hexagon.
    val angleStep = 2 * Math.PI / sides

    for (i in 0 until sides) {
        // Starting at -π/2 places the first vertex directly above the centre.
        val angle = (i * angleStep - Math.PI / 2).toFloat()
        val x = centerX + radius * Math.cos(angle.toDouble()).toFloat()
        val y = centerY + radius * Math.sin(angle.toDouble()).toFloat()

        if (i == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }
    path.close()
}
