/*
 * Host contract that supplies the card id and accepts a selected keyword.
 */
package app.feed

interface ShopSuggestListener {
    val cardId: String
    fun onCardSelected(keword: String)
}
