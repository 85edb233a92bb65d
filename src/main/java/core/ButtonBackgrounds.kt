/*
 * Builds a solid rounded-rectangle button background, wrapped in a gray ripple where the platform
 * supports ripples.
 */
package core

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build

object ButtonBackgrounds {

	fun createBackground (color: Int, corner: Int): Drawable {
		return GradientDrawable().apply {
			colors = intArrayOf(color, color)
			// The corner is given in dp and converted to pixels.
			cornerRadius = corner.toFloat().toDp().toFloat()

			if (
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
			) {
				// This return leaves createBackground itself. Below Lollipop, apply instead yields
				// the plain gradient as the result.
				return RippleDrawable(ColorStateList.valueOf(android.support.v4.graphics.ColorUtils.setAlphaComponent(Color.GRAY, 46)), this, null)
			}
		}
	}
}
