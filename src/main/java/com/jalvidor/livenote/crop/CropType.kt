/*
 * Enumerates the crop shapes with stable integer ids and attaches per-shape metadata: a fixed
 * width-to-height ratio for shapes that must keep their proportions, and an icon key for shapes
 * that have one. The companion lists give every entry in declaration order and the subset held to
 * a 1:1 frame.
 */
package com.jalvidor.livenote.crop

/**
 * 裁剪类型
 */
enum class CropType(val id: Int) {
    /** 手绘 */
    DRAW(0),
    /** 圆形 */
    CIRCLE(1),
    /** 矩形 */
    RECTANGLE(2),
    /** 正方形 */
    SQUARE(3),
    /** 椭圆 */
    ELLIPSE(4),
    /** 心形 */
    HEART(5),
    /** 星形 */
    STAR(6),
    /** 四边形 */
    QUADRANGULAR(7),
    /** 六边形 */
    HEXAGON(8),
    /** 菱形 */
    DIAMOND(9),
    /** 六角星 */
    HEXAGONAL_STAR(10),
    /** 四角星 */
    QUAD_SQUARE(11),
    /** 圆角正方形 */
    ROUND_SQUARE(12);

    companion object {
        /**
         * Built from entries, so the order follows declaration order, which here matches ascending
         * id.
         */
        val allShapes: List<CropType> = entries.toList()

        /**
         * Holds exactly the nine shapes whose fixedAspectRatio is 1f, so a new square shape has to
         * be added both here and in fixedAspectRatio.
         */
        val squareShapes: List<CropType> = listOf(
            CIRCLE, SQUARE, HEART, STAR, QUADRANGULAR, HEXAGON,
            HEXAGONAL_STAR, QUAD_SQUARE, ROUND_SQUARE
        )
    }

    /**
     * The when has no else, so a new entry will not compile until it gets a ratio here. Null lets
     * the frame be resized freely in both directions.
     */
    val fixedAspectRatio: Float?
        get() = when (this) {
            CIRCLE, SQUARE -> 1f
            HEART, STAR -> 1f  // 正方形基础框，上下左右绘图到达顶点
            QUADRANGULAR -> 1f
            HEXAGON -> 1f
            DIAMOND -> 0.5f  // 拉伸菱形，上下顶点比左右更远
            ELLIPSE, RECTANGLE, DRAW -> null
            HEXAGONAL_STAR -> 1f
            QUAD_SQUARE -> 1f
            ROUND_SQUARE -> 1f
        }

    /** 无图标的形状返回 null */
    val iconName: String?
        get() = when (this) {
            // The else branch means a new entry silently gets null. Seven of the thirteen shapes
            // have an icon.
            CIRCLE -> "circle"
            SQUARE -> "square"
            HEART -> "heart"
            STAR -> "star"
            DRAW -> "draw"
            RECTANGLE -> "rectangle"
            ELLIPSE -> "ellipse"

            else -> null // 无图标的形状
        }
}
