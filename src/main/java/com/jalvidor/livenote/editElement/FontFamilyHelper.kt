/*
 * Maps a font's display name to a Compose FontFamily built from a bundled font resource. It also
 * exposes the name-to-resource list for choosing a font. The system entry has no resource, so it
 * resolves to null, as any unknown name does.
 */
package com.jalvidor.livenote.editElement

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.jalvidor.livenote.R

object FontFamilyHelper {
    private val availableFonts: List<Pair<String, Int?>> = listOf(
        "系统" to null,
        "汉标凸笔体" to R.font.hanbiaotubiti,
        "包图小白体" to R.font.baotuxiaobaiti,
        "站酷庆科黄油体" to R.font.zhankuqingkehuangyouti,
        "胡晓波骚包体" to R.font.huxiaobosaobao,
        "欢乐卡通手写" to R.font.huanlekatongshouxie,
        "优仔体" to R.font.youzai,
        "小赖体" to R.font.xiaolai,
        "夏露文楷" to R.font.xialuwenkai,
        "小可奈酪体" to R.font.xiaokenailao,
        "阿里妈妈方圆体" to R.font.alimama_fangyuanti_vf_thin_2,
    )

    fun getFontFamily(fontName: String?): FontFamily? {
        if (fontName.isNullOrBlank()) return null
        // find takes the first pair whose name matches exactly; an unmatched name and the system
        // entry both give a null resource id.
        val fontResId = availableFonts.find { it.first == fontName }?.second
        return if (fontResId != null) {
            FontFamily(Font(fontResId))
        } else {
            null
        }
    }

    /**
     * Returns the same list, including the system entry with its null id.
     */
    fun getAvailableFonts(): List<Pair<String, Int?>> {
        return availableFonts
    }
}
