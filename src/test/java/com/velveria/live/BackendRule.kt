package com.velveria.live

import com.velveria.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * Starts the backend stand-in (stubs/backend) for one test and then the app, whose Store takes the
 * server setting at start. The test class needs `@LazyApplication(LazyLoad.ON)` so that the app
 * starts after this rule; with a Compose rule, give this one the lower `order`.
 */
class BackendRule : ExternalResource() {
    lateinit var be: BackendStandIn
        private set

    override fun before() {
        be = BackendStandIn().start()
        RuntimeEnvironment.getApplication()
        check(app.store.value.backendUrl == be.url) { "The app started before the stand-in: add @LazyApplication(LazyLoad.ON)" }
    }

    override fun after() {
        app.engine.disconnectAll()
        be.stop()
    }
}

/** Marks the signed-up [user] paid with [pkg] (only a test may: billing stays unpaid) and reads the account back. */
fun BackendRule.pay(user: String = "budi", pkg: String = "PRO") {
    be.accounts.getValue(user).apply { active = true; packageCode = pkg }
    runBlocking { app.account.refresh() }
}

/** Polls [cond] every 50 ms until it holds, for at most [ms]. */
fun until(ms: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!cond()) { if (System.currentTimeMillis() > end) return false; Thread.sleep(50) }
    return true
}
