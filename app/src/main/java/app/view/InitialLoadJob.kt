/*
 * Loads the session manager through the owner's repository.
 */
package app.view

class InitialLoadJob(
    private val owner: SubscriptionHandle,
) {
    suspend fun run() {
        owner.repository.sessionManager.load()
    }
}
