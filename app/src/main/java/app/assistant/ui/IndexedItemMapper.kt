package app.assistant.ui

class IndexedItemMapper<R>(
    private val items: List<ChatMessage>,
    private val kind: Int,
    private val transform: (ChatMessage) -> R,
) : (Int) -> R {
    /**
     * Both kinds apply transform to the item at index. An out-of-range index throws.
     */
    override operator fun invoke(index: Int): R {
        // Kind 0 maps keys, other kinds map content types
        return when (kind) {
            0 -> transform(items[index])
            else -> transform(items[index])
        }
    }
}
