package ui.font

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.altenex.app.R

/** The app's font choices, from res/font. */
object FontFamilies {
    val inter = FontFamily(Font(R.font.inter))
    val robotoSerif = FontFamily(Font(R.font.roboto_serif))
}
