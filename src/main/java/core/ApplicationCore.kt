package core

import com.vk.quiz.Live

/**
 * Application entry point
 */
class ApplicationCore : Live() {

	/**
	 * Only delegates to Live, so startup behaviour is whatever Live.onCreate does.
	 */
	override fun onCreate () {
		super.onCreate()
	}
}
