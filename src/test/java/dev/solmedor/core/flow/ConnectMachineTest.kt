/*
 * Checks ConnectMachine.reduce, the pure function that moves the connect screen from one
 * ConnectState to the next for each ConnectEvent. Each test folds a sequence of events from a
 * starting state. It covers scanning, typed addresses and waiting for Allow. It also covers the
 * help screen each Attempt result leads to, and pairing with a code. No TV or threads are
 * involved, and each assertion compares whole state values.
 */
package dev.solmedor.core.flow

import dev.solmedor.core.flow.ConnectEvent as E
import dev.solmedor.core.flow.ConnectState as S
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectMachineTest {
    private val tv = FoundTv("192.168.1.20", "Living room", "G05")
    /**
     * The same host as tv, but with a TLS port.
     */
    private val tlsTv = tv.copy(tlsPort = 40001)

    /**
     * Applies the events left to right, each one to the state the previous one produced.
     */
    private fun run(start: S, vararg events: E): S = events.fold(start, ConnectMachine::reduce)

    @Test
    fun scanEndsInAListOrNothingFound() {
        val other = FoundTv("192.168.1.21")
        // A later find for the same host replaces the earlier entry in place, so tlsTv takes tv's
        // first slot and other stays second.
        val found = run(S.Scanning(), E.TvFound(tv), E.TvFound(other), E.TvFound(tlsTv))
        assertEquals(S.Scanning(listOf(tlsTv, other)), found)
        // ScanDone keeps a non-empty list and sets done; with nothing found, the state becomes
        // NothingFound.
        assertEquals(S.Scanning(listOf(tlsTv, other), done = true), run(found, E.ScanDone))
        assertEquals(S.NothingFound(), run(S.Scanning(), E.ScanDone))
        assertEquals(S.Scanning(), run(S.NothingFound(), E.StartScan))
        assertEquals(S.Connecting(other), run(found, E.Pick(other)))
    }

    @Test
    fun typedAddressConnectsOnlyWhenItIsAnIp() {
        assertTrue(ConnectMachine.isIp("192.168.1.20"))
        // Out-of-range parts, three or five parts, letters and the empty string are all rejected.
        listOf("256.1.1.1", "10.0.0", "10.0.0.1.2", "a.b.c.d", "").forEach { assertFalse(it, ConnectMachine.isIp(it)) }
        assertEquals(S.Connecting(FoundTv("10.0.0.7")), run(S.NothingFound(), E.TypedIp("10.0.0.7")))
        // A bad typed address leaves the scan for NothingFound with badIp set, instead of
        // connecting.
        assertEquals(S.NothingFound(badIp = true), run(S.Scanning(), E.TypedIp("10.0.0.300")))
    }

    @Test
    fun connectWaitsForAllowAndEndsInAHelpScreenThatRetries() {
        val waiting = run(S.Connecting(tv), E.AwaitingAllow)
        assertEquals(S.PressAllow(tv), waiting)
        // While waiting for Allow, Retry and new finds are ignored; Retry only works after
        // AllowRetryAvailable.
        assertEquals(waiting, run(waiting, E.Retry, E.TvFound(tlsTv)))
        assertEquals(S.Connecting(tv), run(waiting, E.AllowRetryAvailable, E.Retry))
        assertEquals(S.Connected(tv), run(waiting, E.Result(Attempt.CONNECTED, null)))
        assertEquals(S.PressAllow(tv, canRetry = true), run(S.Connecting(tv), E.Result(Attempt.ALLOW_TIMED_OUT, null)))
        // A closed port leads to the turn-on-debugging screen, unless the TV has a TLS port, in
        // which case pairing is offered.
        assertEquals(S.TurnOnDebugging(tv), run(S.Connecting(tv), E.Result(Attempt.PORT_CLOSED, null)))
        assertEquals(S.Pairing(tlsTv), run(S.Connecting(tlsTv), E.Result(Attempt.PORT_CLOSED, null)))
        val failed = run(S.Connecting(tv), E.Result(Attempt.FAILED, "boom"))
        assertEquals(S.Failed(tv, "boom"), failed)
        assertEquals(S.Connecting(tv), run(failed, E.Retry))
        // After DENIED, Retry connects again; after UNREACHABLE, Back returns to a fresh scan.
        assertEquals(S.Connecting(tv), run(S.Connecting(tv), E.Result(Attempt.DENIED, null), E.Retry))
        assertEquals(S.Scanning(), run(S.Connecting(tv), E.Result(Attempt.UNREACHABLE, null), E.Back))
    }

    @Test
    fun pairingCarriesTheTypedPortAndShowsItsError() {
        // Submitting a code stores the typed pairing port, clears the old error and marks the
        // state busy.
        val busy = run(S.Pairing(tlsTv, error = "old"), E.SubmitCode("123456", 37000))
        assertEquals(S.Pairing(tlsTv.copy(pairPort = 37000), busy = true), busy)
        // A second code submitted while busy is ignored.
        assertEquals(busy, run(busy, E.SubmitCode("654321", 1)))
        val failed = run(busy, E.Result(Attempt.FAILED, "Wrong code"))
        assertEquals(S.Pairing(tlsTv.copy(pairPort = 37000), error = "Wrong code"), failed)
        // A null port on resubmission keeps 37000 from before, and CONNECTED ends in Connected
        // with that port.
        assertEquals(S.Connected(tlsTv.copy(pairPort = 37000)), run(failed, E.SubmitCode("111111", null), E.Result(Attempt.CONNECTED, null)))
    }
}
