/*
 * Turns a string back into the SortOrder of that exact constant name; mismatches throw.
 */
package app.lorlaro.mail.data

internal object SortOrderFromJson : (String) -> SortOrder { override fun invoke(s: String) = SortOrder.valueOf(s) }
