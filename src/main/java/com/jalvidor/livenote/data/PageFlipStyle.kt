/*
 * Lists the two page-turn styles that PageFlipMode pairs with an angle.
 */
package com.jalvidor.livenote.data

enum class PageFlipStyle { BookCurl, PaperSpine }
