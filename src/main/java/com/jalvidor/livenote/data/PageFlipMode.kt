/*
 * Combines a page-turn style, a maximum fix angle and a premium flag into one selectable flip
 * mode. fromLegacy maps the two older separate settings onto it; Standard is the default and the
 * only mode that needs no premium.
 */
package com.jalvidor.livenote.data

enum class PageFlipMode(
    val style: PageFlipStyle,
    val maxFixDegree: Float,
    val requiresPremium: Boolean,
) {
    Standard(PageFlipStyle.BookCurl, 145f, false),
    Gorgeous3D(PageFlipStyle.PaperSpine, 145f, true),
    FlatBrowse(PageFlipStyle.BookCurl, 180f, true),
    GorgeousBrowse(PageFlipStyle.PaperSpine, 180f, true);

    companion object {
        val DEFAULT = Standard

        /** 从旧的 (style, maxFixDegree) 双设置映射到统一翻页模式 */
        fun fromLegacy(style: PageFlipStyle, maxFixDegree: Float): PageFlipMode =
            when (style) {
                // An angle of 180 or more picks the browse variant, so BookCurl with 145 gives
                // Standard.
                PageFlipStyle.BookCurl -> if (maxFixDegree >= 180f) FlatBrowse else Standard
                PageFlipStyle.PaperSpine -> if (maxFixDegree >= 180f) GorgeousBrowse else Gorgeous3D
            }
    }
}
