/*
 * Small UI helpers: extensions turn a 0–1 fraction into a 0–255 alpha, convert dp to pixels and
 * wrap the random range helpers. Top-level functions format string resources against the
 * application context, build centered layout params, read the display size and check whether a
 * package is installed.
 */
@file:JvmName("AppUiKt")

package core

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Point
import android.view.Gravity
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.helpers.QuizUtils
import experiments.TimeoutLock

private val viewExtClickLock by lazy { TimeoutLock(400L) }

/**
 * Rounds up, so 0.25f gives 63.75 and becomes 64.
 */
fun Float.toAlpha () = Math.ceil(255.0 * this).toInt()

fun Float.toDp () = QuizUtils.dpToPx(this)

fun Float.scale (min: Float) = QuizUtils.randomFloat(this, min)

fun Int.scale (min: Int) = QuizUtils.randomInt(this, min)

fun format (resId: Int, vararg args: Any): String = Live.appContext.getString(resId, *args)

fun centeredLayoutParams (width: Int, height: Int) = LinearLayout.LayoutParams(width, height).apply { gravity = Gravity.CENTER }

fun getScreenSize (context: Activity) = Point().also { context.windowManager.defaultDisplay.getSize (it) }

/**
 * Any package name the package manager cannot find throws NameNotFoundException, which maps to
 * false.
 */
fun isPackageInstalled (pack: String) = try {
	Live.appContext.packageManager.getPackageInfo (pack, PackageManager.GET_ACTIVITIES)
	true
}
catch (e: PackageManager.NameNotFoundException) {
	false
}
