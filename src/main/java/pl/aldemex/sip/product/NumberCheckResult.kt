/*
 * Lists the states of a number check, each with an optional text key; a state without a key, NONE,
 * has an empty label.
 */
package pl.aldemex.sip.product

enum class NumberCheckResult(private val labelKey: String?) {
    NONE(null),
    CHECKING("pr_checking"),
    CONFIRMED("pr_number_confirmed"),
    FAILED("pr_not_confirmed_check_the_number"),
    WAITING("pr_wait_a_moment_before_checking_again");

    val label: String get() = labelKey?.let { ProductText.get(it) } ?: ""
}
