/*
 * Adds the chat entries to a list scope each time it is invoked. If the sending state reads
 * ChatState.SENDING, a single "thinking" item is added first, then one item for each chat message.
 * Both state holders are read through getValue() on every call, and per-index keys and content
 * types come from IndexedItemMapper over the reversed list.
 */
package app.assistant.ui

import app.assistant.chat.MessageKeySelector
import kotlin.Unit
import kotlin.jvm.functions.Function1

import r0.Y0

class MessageListBuilder(
    @JvmField val sendingState: Y0,
    @JvmField val messages: Y0,
    @JvmField val viewModel: AssistantViewModel
) : Function1<Any?, Unit> {
    override fun invoke(scopeArg: Any?) {
        val scope = scopeArg as b0.h_2
        AssistantScreenKt.entryList
        if (sendingState.getValue() as ChatState == ChatState.SENDING) {
            AssistantComposableSingletons.thinkingContent
            val thinkingKey = U.i("thinking", 1)
            val thinkingContentType = U.i(null, 2)
            val thinkingItem = b0.g_2()
            val thinkingComposable = z0.p_2(-1010194746, true, thinkingItem)
            val thinkingInterval = b0.f_2(thinkingKey, thinkingContentType, thinkingComposable)
            scope.a.a(1, thinkingInterval)
        }
        // Reversing puts the list's last message at index 0, right after the thinking item when
        // one was added.
        val chatMessages = (messages.getValue() as List<ChatMessage>).reversed()
        val keySelector = MessageKeySelector(1)
        val count = chatMessages.size
        val keys = IndexedItemMapper(chatMessages, 0, keySelector)
        val contentType = ContentTypeLambda.instance
        val contentTypes = IndexedItemMapper(chatMessages, 1, contentType)
        val viewModel = viewModel
        val itemContent = ListItemContent(chatMessages, viewModel)
        val itemComposable = z0.p_2(-632812321, true, itemContent)
        val interval = b0.f_2(keys, contentTypes, itemComposable)
        scope.a.a(count, interval)
    }
}
