package com.belvovio.fourgate.utilities

import android.graphics.Color
import java.util.Random

/**
 * Each channel ranges from 0 to 255. For example, red 255, green 0 and blue 16 gives "#FF0010".
 */
fun generateRandomColor(): String {
    val rnd = Random()
    val color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
    // drop the alpha channel so the result is a six-digit hex RGB string
    return String.format("#%06X", 0xFFFFFF and color)
}
