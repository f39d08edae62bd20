/*
 * Lists the roles a page can take during a flip.
 */
package com.jalvidor.livenote.component

internal enum class FlipPageRole { Turning, Previous, Next, StackAhead, StackBehind }
