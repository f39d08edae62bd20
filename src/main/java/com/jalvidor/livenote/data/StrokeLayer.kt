package com.jalvidor.livenote.data

// 笔迹层选项，用于控制该图片上的笔迹显示在内容下方还是上方
// - BelowContent: 笔迹显示在内容之下，默认
// - AboveContent: 笔迹显示在内容之上
enum class StrokeLayer {
    /**
     * PhotoItem uses BelowContent when a photo sets no layer.
     */
    BelowContent,
    AboveContent,
}
