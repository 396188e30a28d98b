/*
 * Checks the constants and pure int helpers of Netfilter that clients use to build rows for the
 * provider: content URIs, protocol names, the 32-bit port-range encoding shared by the redirect
 * and tcp helpers, and the bit masks of the state, tcp-inversion and owner modules. Each bit-mask
 * group is tested in two passes. First, assertOnlyOwnBit sets each bit alone on 0 and expects only
 * its own predicate to fire. Then assertAnswers checks a combination of two setters against the
 * whole predicate list. The setter and predicate arrays must list their bits in the same order,
 * because both helpers pair them by index.
 */
package com.melleto.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import com.melleto.providers.Netfilter.Filter;
import com.melleto.providers.Netfilter.Nat;
import com.melleto.providers.Netfilter.OwnerModule;
import com.melleto.providers.Netfilter.Protocols;
import com.melleto.providers.Netfilter.RedirectTarget;
import com.melleto.providers.Netfilter.StateModule;
import com.melleto.providers.Netfilter.TcpModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric so that Android framework classes can be used on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class NetfilterTest {
    /**
     * Sets each bit alone and checks that only its own predicate answers true.
     */
    private static void assertOnlyOwnBit(IntUnaryOperator[] setters, IntPredicate[] checks) {
        // setters[i] applied to 0 gives a one-bit mask, and only the pair i == j may test true, so
        // two setters sharing a bit or a predicate reading the wrong bit both fail here.
        for (int i = 0; i < setters.length; i++) {
            int mask = setters[i].applyAsInt(0);
            for (int j = 0; j < checks.length; j++) {
                assertEquals("setter " + i + ", check " + j, i == j, checks[j].test(mask));
            }
        }
    }

    /**
     * expected is read by the same index as checks, so it must hold at least checks.length values
     * or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static void assertAnswers(int mask, IntPredicate[] checks, boolean... expected) {
        for (int j = 0; j < checks.length; j++) {
            assertEquals("check " + j, expected[j], checks[j].test(mask));
        }
    }

    @Test
    public void contentUrisAddressTheProvider() {
        // Each table URI is the authority URI with one path segment added.
        assertEquals("content://com.melleto.providers.netfilter", Netfilter.AUTHORITY_URI.toString());
        assertEquals("content://com.melleto.providers.netfilter/filter", Filter.CONTENT_URI.toString());
        assertEquals("content://com.melleto.providers.netfilter/nat", Nat.CONTENT_URI.toString());
    }

    @Test
    public void protocolNames() {
        assertEquals("tcp", Protocols.getNameForProtocol(Protocols.TCP));
        assertEquals("udp", Protocols.getNameForProtocol(Protocols.UDP));
        assertEquals("esp", Protocols.getNameForProtocol(Protocols.ESP));
        assertEquals("ah", Protocols.getNameForProtocol(Protocols.AH));
        assertEquals("sctp", Protocols.getNameForProtocol(Protocols.SCTP));
        assertEquals("icmp", Protocols.getNameForProtocol(Protocols.ICMP));
        assertEquals("any", Protocols.getNameForProtocol(Protocols.ANY));
        // A code outside the known constants yields null rather than a name.
        assertNull(Protocols.getNameForProtocol(99));
    }

    @Test
    public void redirectPortRangeRoundTrips() {
        // The lower port sits in the high 16 bits and the upper port in the low 16: 8000 * 65536 +
        // 8080 = 524288000 + 8080 = 524296080.
        int range = RedirectTarget.getEncodedPortRange(8000, 8080);
        assertEquals(524296080, range);
        assertEquals(8000, RedirectTarget.getLowerPortFromRange(range));
        assertEquals(8080, RedirectTarget.getUpperPortFromRange(range));
    }

    @Test
    public void redirectPortRangeEdges() {
        // 40000 * 65536 = 2621440000 exceeds Integer.MAX_VALUE, so the packed value wraps
        // negative, and the getters must still return the unsigned 16-bit halves.
        int negative = RedirectTarget.getEncodedPortRange(40000, 65535);
        assertTrue(negative < 0);
        assertEquals(40000, RedirectTarget.getLowerPortFromRange(negative));
        assertEquals(65535, RedirectTarget.getUpperPortFromRange(negative));

        // Ports wider than 16 bits are cut to their low 16 bits: 70000 - 65536 = 4464, which both
        // halves read back.
        int masked = RedirectTarget.getEncodedPortRange(70000, 70000);
        assertEquals(4464, RedirectTarget.getLowerPortFromRange(masked));
        assertEquals(4464, RedirectTarget.getUpperPortFromRange(masked));
    }

    @Test
    public void tcpPortRangeSharesRedirectLayout() {
        // The tcp and redirect helpers write and read the same layout, so a range packed by one
        // decodes with the other in either direction.
        int tcpRange = TcpModule.getEncodedPortRange(40000, 443);
        assertEquals(RedirectTarget.getEncodedPortRange(40000, 443), tcpRange);
        assertEquals(40000, RedirectTarget.getLowerPortFromRange(tcpRange));
        int redirectRange = RedirectTarget.getEncodedPortRange(22, 1024);
        assertEquals(22, TcpModule.getLowerPortFromRange(redirectRange));
        assertEquals(1024, TcpModule.getUpperPortFromRange(redirectRange));
    }

    @Test
    public void tcpInversionFlagsAreSeparate() {
        IntPredicate[] checks = {
                TcpModule::isInvertedSourcePort, TcpModule::isInvertedDestinationPort,
                TcpModule::isInvertedFlags, TcpModule::isInvertedOption };
        assertOnlyOwnBit(new IntUnaryOperator[] {
                TcpModule::setInvertedSourcePort, TcpModule::setInvertedDestinationPort,
                TcpModule::setInvertedFlags, TcpModule::setInvertedOption }, checks);

        // Setters return a new mask and leave their argument as it was, so flags are combined by
        // passing one setter's result into the next, as with flags and then source port here.
        int invMask = 0;
        int inverted = TcpModule.setInvertedFlags(invMask);
        assertEquals(0, invMask);
        assertAnswers(TcpModule.setInvertedSourcePort(inverted), checks, true, false, true, false);
    }

    @Test
    public void stateMaskBits() {
        IntPredicate[] checks = {
                StateModule::hasInvalidState, StateModule::hasNewState,
                StateModule::hasRelatedState, StateModule::hasEstablishedState,
                StateModule::hasUntrackedState };
        assertOnlyOwnBit(new IntUnaryOperator[] {
                StateModule::setInvalidState, StateModule::setNewState,
                StateModule::setRelatedState, StateModule::setEstablishedState,
                StateModule::setUntrackedState }, checks);

        // Related plus established makes only those two predicates answer true, and setting
        // related again returns the same mask, so repeated setters change nothing.
        int stateMask = StateModule.setEstablishedState(StateModule.setRelatedState(0));
        assertAnswers(stateMask, checks, false, false, true, true, false);
        assertEquals(stateMask, StateModule.setRelatedState(stateMask));
    }

    @Test
    public void ownerMatchAndInvertMasksAreSeparate() {
        // Match bits and inversion bits are each checked only against their own group's
        // predicates.
        IntPredicate[] matchChecks = {
                OwnerModule::hasUidMatch, OwnerModule::hasGidMatch,
                OwnerModule::hasPidMatch, OwnerModule::hasSidMatch };
        assertOnlyOwnBit(new IntUnaryOperator[] {
                OwnerModule::setUidMatch, OwnerModule::setGidMatch,
                OwnerModule::setPidMatch, OwnerModule::setSidMatch }, matchChecks);
        // uid plus sid: the first and last predicates fire, the middle two do not.
        assertAnswers(OwnerModule.setSidMatch(OwnerModule.setUidMatch(0)),
                matchChecks, true, false, false, true);

        IntPredicate[] invertChecks = {
                OwnerModule::isUidInverted, OwnerModule::isGidInverted,
                OwnerModule::isPidInverted, OwnerModule::isSidInverted };
        assertOnlyOwnBit(new IntUnaryOperator[] {
                OwnerModule::setUidInverted, OwnerModule::setGidInverted,
                OwnerModule::setPidInverted, OwnerModule::setSidInverted }, invertChecks);
        // gid plus pid inverted: only the two middle predicates fire.
        assertAnswers(OwnerModule.setPidInverted(OwnerModule.setGidInverted(0)),
                invertChecks, false, true, true, false);
    }
}
