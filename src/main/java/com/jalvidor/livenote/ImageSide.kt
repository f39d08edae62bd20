/*
 * Enumerates the only two values an ImageSide can take, Left and Right.
 */
package com.jalvidor.livenote

enum class ImageSide { Left, Right }
