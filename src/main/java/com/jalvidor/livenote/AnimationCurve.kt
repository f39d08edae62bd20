package com.jalvidor.livenote

/**
 * Angular-speed profiles for rotating toward a target angle.
 */
enum class AnimationCurve {
    /** 起点缓慢 → 中间加速 → 终点缓慢。 */
    EaseInOut,

    /** 起点平缓、加速发力，到达目标角度瞬间仍以高角速度前进，"猛地一下"拍到位。 */
    EaseIn,

    /** 起点快速（猛地翻起），中途逐渐减速，落点附近"轻轻托住"。 */
    EaseOut,

    /** 全程同一角速度，纯机械匀速。 */
    Linear
}
