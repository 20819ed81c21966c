package com.jalrofen.hydrapocket.core.monetization

import com.jalrofen.hydrapocket.stubs.AndroidKeyStoreStub
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules of the direct channel's e-mail check that the Pro screen rests on, through
 * DirectStoreGateway built with the registry setting (as StoreBillingGatewayFactory builds it),
 * the app's context and a test clock, against a registry served here whose answer each step sets.
 */
@RunWith(RobolectricTestRunner::class)
class DirectStoreGatewayTest {
    private val requests = CopyOnWriteArrayList<String>()
    @Volatile private var answer = 404 to ""
    private var clock = DAY
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @Before
    fun start() {
        server.createContext("/") { exchange ->
            exchange.use {
                val uri = it.requestURI
                requests += "${uri.rawPath}?${uri.rawQuery} ${it.requestHeaders.getFirst("Accept")}"
                val body = answer.second.toByteArray()
                it.sendResponseHeaders(answer.first, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) it.responseBody.write(body)
            }
        }
        server.start()
        AndroidKeyStoreStub.install()
        System.setProperty("hydrapocket.supernova.baseUrl", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("hydrapocket.supernova.baseUrl")
    }

    private fun gateway() =
        DirectStoreGateway(contextProvider = { RuntimeEnvironment.getApplication() }, now = { clock })

    private val DirectStoreGateway.pro get() = entitlement.value.grantsProFor(StoreChannel.DIRECT)

    @Test
    fun theStoredVerdictIsShownUnverifiedAndRecheckedOnceADayOld() = runBlocking {
        answer = 200 to PAID
        val first = gateway().apply { verifyPurchaseEmail("someone@example.com") }
        assertTrue(first.pro)
        // Another address found unpaid leaves the paid link and its record alone.
        answer = 404 to ""
        first.verifyPurchaseEmail("other@example.com")
        assertEquals(PublisherVerificationState.INACTIVE, first.verification.value)
        assertEquals("someone@example.com", first.linkedEmail.value)
        assertTrue(first.pro)

        // A day less a millisecond later: the stored verdict shows, unverified, and nothing is asked.
        clock += DAY - 1
        val next = gateway().apply { initialize() }
        assertEquals(2, requests.size)
        assertEquals("someone@example.com", next.linkedEmail.value)
        assertEquals(PublisherVerificationState.ACTIVE, next.verification.value)
        assertEquals(EntitlementAuthority.UNVERIFIED_CACHE, next.entitlement.value.authority)
        assertFalse(next.pro)
        next.refreshEntitlement()
        assertEquals(2, requests.size)

        // A day old: the refresh asks the registry again, and its paid answer grants Pro.
        answer = 200 to PAID
        clock += 1
        next.refreshEntitlement()
        assertEquals(3, requests.size)
        assertTrue(next.pro)

        // A clock gone backwards rechecks too; the registry's 404 now ends Pro.
        answer = 404 to ""
        clock = 0
        val back = gateway().apply { initialize() }
        assertEquals(4, requests.size)
        assertEquals(PublisherVerificationState.INACTIVE, back.verification.value)
        assertFalse(back.pro)
    }

    @Test
    fun theEmailIsNormalisedForTheRequestTheLinkAndTheSameAddress() = runBlocking {
        answer = 200 to PAID
        val gateway = gateway().apply { verifyPurchaseEmail("a+b@example.com") }
        gateway.verifyPurchaseEmail("  Someone@Example.COM ")
        assertEquals(
            listOf(
                "/check/a%2Bb%40example.com?product=hydrapocket application/json",
                "/check/someone%40example.com?product=hydrapocket application/json",
            ),
            requests,
        )
        // The same address in other letters is the linked one, so its unpaid answer ends Pro.
        answer = 404 to ""
        gateway.verifyPurchaseEmail("SOMEONE@example.com")
        assertEquals("someone@example.com", gateway.linkedEmail.value)
        assertFalse(gateway.pro)
    }

    @Test
    fun malformedAndServerErrorAnswersAreErrorsThatLeaveTheEntitlement() = runBlocking {
        answer = 200 to PAID
        val gateway = gateway().apply { verifyPurchaseEmail("someone@example.com") }
        listOf(500 to "", 503 to "busy", 200 to "", 200 to "not json", 200 to """{"product": "hydrapocket"}""")
            .forEach { bad ->
                answer = bad
                gateway.verifyPurchaseEmail("someone@example.com")
                assertEquals("$bad", PublisherVerificationState.ERROR, gateway.verification.value)
                assertTrue("$bad", gateway.pro)
            }
        answer = 200 to """{"active": false, "product": "hydrapocket"}"""
        gateway.verifyPurchaseEmail("someone@example.com")
        assertEquals(PublisherVerificationState.INACTIVE, gateway.verification.value)
        assertFalse(gateway.pro)
    }

    private companion object {
        const val DAY = 24L * 60 * 60 * 1000
        const val PAID = """{"active": true, "product": "hydrapocket"}"""
    }
}
