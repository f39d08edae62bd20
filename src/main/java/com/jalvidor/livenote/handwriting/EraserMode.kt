package com.jalvidor.livenote.handwriting

/**
 * 橡皮擦模式。[PATH]：按橡皮路径打断笔划，仅擦掉路径经过的部分。[STROKE]：橡皮带触到的整条笔划都删除。
 */
enum class EraserMode { PATH, STROKE }
