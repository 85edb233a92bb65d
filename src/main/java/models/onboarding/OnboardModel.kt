package models.onboarding

/**
 * A main-screen onboarding card; the image URL is built from the id by the parser.
 */
class OnboardModel {
    var id: Int = 0
    var imageUrl: String? = null
    var action: OnboardAction? = null
}
