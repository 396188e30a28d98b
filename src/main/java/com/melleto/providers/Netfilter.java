/*
 * Defines the contract for a content provider of netfilter rules: the authority and base URI,
 * column names shared by the filter and nat tables, chain, target and protocol constants, and
 * static helpers for packed int values. Callers name row fields through Filter or Nat. Port ranges
 * are packed into one int by RedirectTarget or TcpModule, and bit masks are built by the set
 * methods of TcpModule, StateModule and OwnerModule, then read back with the matching get, is or
 * has methods. Every helper is a pure function on ints, so no state is shared.
 */
package com.melleto.providers;

import android.net.Uri;

public class Netfilter {
    public static final int VERSION = 2;
    public static final String AUTHORITY = "com.melleto.providers.netfilter";
    /**
     * Filter and Nat each append their own directory to this URI, so the two tables differ only in
     * the last path segment.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Filter and Nat both inherit these names, so a column such as CHAIN is the same string in
     * either table.
     */
    protected static class BaseColumns {
        public static String ROW_ID = "_id";
        public static String CHAIN = "chain";
        public static String PACKET_COUNT = "packet_count";
        public static String BYTE_COUNT = "byte_count";
        public static String TARGET = "target";
        public static String PROTOCOL = "prot";
        public static String INPUT_INTERFACE = "in";
        public static String OUTPUT_INTERFACE = "out";
        public static String SOURCE = "source";
        public static String SOURCE_MASK = "source_mask";
        public static String DESTINATION = "destination";
        public static String DESTINATION_MASK = "destination_mask";
        public static String INV_MASK = "inv_mask";
        public static String TCP_SOURCE_PORT = "tcp_source_port";
        public static String TCP_DESTINATION_PORT = "tcp_destination_port";
        public static String TCP_FLAGS_MASK = "tcp_flags_mask";
        public static String TCP_FLAGS = "tcp_flags";
        public static String TCP_OPTION = "tcp_option";
        public static String TCP_INV_MASK = "tcp_inv_mask";
        public static String STATE_MASK = "state_mask";
        // For limit match:
        public static String LIMIT_AVERAGE_PERIOD = "limit_average_period";
        public static String LIMIT_BURST_PERIOD = "limit_burst_period";
        // For owner match:
        public static String OWNER_UID = "owner_uid";
        public static String OWNER_GID = "owner_gid";
        public static String OWNER_PID = "owner_pid";
        public static String OWNER_SID = "owner_sid";
        public static String OWNER_MATCH = "owner_match";
        public static String OWNER_INVERT = "owner_invert";
        // For NFQUEUE target:
        public static String NFQUEUE_NUM = "nfqueue_num";
        // For REDIRECT target:
        public static String REDIRECT_PORTS = "redirect_ports";
    }

    /**
     * Shares every column name with Nat. Only the directory and the chain names set it apart.
     */
    public static final class Filter extends BaseColumns {
        public final static String CONTENT_DIRECTORY = "filter";
        public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);

        public static final class Chains {
            public static final String OUTPUT = "OUTPUT";
            public static final String FORWARD = "FORWARD";
            public static final String INPUT = "INPUT";
        }
    }

    /**
     * Uses the same column set as Filter. The chain names differ, and OUTPUT appears in both
     * classes.
     */
    public static final class Nat extends BaseColumns {
        public static final String CONTENT_DIRECTORY = "nat";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);

        public static final class Chains {
            public static final String PREROUTING = "PREROUTING";
            public static final String OUTPUT = "OUTPUT";
            public static final String POSTROUTING = "POSTROUTING";
        }
    }

    /**
     * Plain target name strings. Nothing in this class checks a value against them.
     */
    public static final class Targets {
        public static final String ACCEPT = "ACCEPT";
        public static final String DROP = "DROP";
        public static final String QUEUE = "QUEUE";
        public static final String RETURN = "RETURN";
        public static final String NFQUEUE = "NFQUEUE";
        public static final String REDIRECT = "REDIRECT";
        public static final String REJECT = "REJECT";
    }

    /**
     * The values are IP protocol numbers, and ANY uses 0.
     */
    public static final class Protocols {
        public static final int TCP = 6;
        public static final int UDP = 17;
        public static final int ESP = 50;
        public static final int AH = 51;
        public static final int SCTP = 132;
        public static final int ICMP = 1;
        public static final int ANY = 0;

        /**
         * Returns a lowercase name for each of the seven constants and null for any other number.
         * For example, 47 gives null, so callers must handle a missing name.
         */
        public static String getNameForProtocol(int protocolNumber) {
            switch(protocolNumber) {
                case TCP:
                    return "tcp";
                case UDP:
                    return "udp";
                case ESP:
                    return "esp";
                case AH:
                    return "ah";
                case SCTP:
                    return "sctp";
                case ICMP:
                    return "icmp";
                case ANY:
                    return "any";
                default:
                    return null;
            }
        }
    }

    public static final class RedirectTarget {
        /**
         * Packs the lower port into the high 16 bits and the upper port into the low 16. For 8000
         * and 8080: 8000 << 16 = 524288000, OR 8080 = 524296080. Each port is masked first, so
         * 65536 turns into 0. A lower port of 32768 or more sets bit 31 and makes the result
         * negative.
         */
        public static int getEncodedPortRange(int lowerPort, int upperPort) {
            int portRange = (lowerPort & 0xFFFF);
            portRange <<= 16;
            portRange |= (upperPort & 0xFFFF);
            return portRange;
        }

        public static int getLowerPortFromRange(int portRange) {
            // The shift keeps the sign, so the mask is needed to undo it. With a lower port of
            // 40000 the packed value is negative, and without the mask the result would come back
            // negative instead of 40000.
            return ((portRange >> 16) & 0xFFFF);
        }

        public static int getUpperPortFromRange(int portRange) {
            // The upper port needs no shift. Masking alone keeps the low 16 bits.
            return (portRange & 0xFFFF);
        }
    }

    /**
     * The port helpers pack and unpack exactly as RedirectTarget does, so a value from one decodes
     * correctly with the other. The four inversion bits are distinct powers of two, so they
     * combine freely in one int.
     */
    public static class TcpModule {
        private static final int INV_SRCPT = 1;
        private static final int INV_DSTPT = 2;
        private static final int INV_FLAGS = 4;
        private static final int INV_OPTION = 8;

        public static int getEncodedPortRange(int lowerPort, int upperPort) {
            int portRange = (lowerPort & 0xFFFF);
            portRange <<= 16;
            portRange |= (upperPort & 0xFFFF);
            return portRange;
        }

        public static int getLowerPortFromRange(int portRange) {
            return ((portRange >> 16) & 0xFFFF);
        }

        public static int getUpperPortFromRange(int portRange) {
            return (portRange & 0xFFFF);
        }

        /**
         * Each set method returns a new mask rather than changing its argument, so the caller must
         * keep the result. For example, setInvertedSourcePort(0) is 1 and setInvertedFlags(1) is
         * 5; after that, isInvertedDestinationPort(5) is false.
         */
        public static boolean isInvertedSourcePort(int invMask) {
            return (invMask & INV_SRCPT) != 0;
        }

        public static int setInvertedSourcePort(int invMask) {
            return (invMask | INV_SRCPT);
        }

        public static boolean isInvertedDestinationPort(int invMask) {
            return (invMask & INV_DSTPT) != 0;
        }

        public static int setInvertedDestinationPort(int invMask) {
            return (invMask | INV_DSTPT);
        }

        public static boolean isInvertedOption(int invMask) {
            return (invMask & INV_OPTION) != 0;
        }

        public static int setInvertedOption(int invMask) {
            return (invMask | INV_OPTION);
        }

        public static boolean isInvertedFlags(int invMask) {
            return (invMask & INV_FLAGS) != 0;
        }

        public static int setInvertedFlags(int invMask) {
            return (invMask | INV_FLAGS);
        }
    }

    /**
     * The state bits are 1, 2, 4, 8 and 64, with ESTABLISHED on 2 and RELATED on 4. There are set
     * and test methods but no way to clear a bit, so removing a state means rebuilding the mask
     * from 0.
     */
    public static class StateModule {
        // Connection tracking info values
        private static final int CONNECTION_ESTABLISHED = 0;
        private static final int CONNECTION_RELATED = 1;
        private static final int CONNECTION_NEW = 2;
        private static final int CONNECTION_IS_REPLY = 3;
        private static final int CONNECTION_NUMBER = 5;

        // State mask bits
        private static final int STATE_INVALID = 1;
        private static final int STATE_RELATED = 4;
        private static final int STATE_ESTABLISHED = 2;
        private static final int STATE_NEW = 8;
        private static final int STATE_UNTRACKED = 64;

        public static int setInvalidState(int stateMask) {
            return (stateMask | STATE_INVALID);
        }

        public static boolean hasInvalidState(int stateMask) {
            return (stateMask & STATE_INVALID) != 0;
        }

        /**
         * Setting only ORs in the bit, so repeating a call is harmless. For example,
         * setNewState(setEstablishedState(0)) is 10; hasNewState(10) is true and
         * hasRelatedState(10) is false.
         */
        public static int setNewState(int stateMask) {
            return (stateMask | STATE_NEW);
        }

        public static boolean hasNewState(int stateMask) {
            return (stateMask & STATE_NEW) != 0;
        }

        public static int setRelatedState(int stateMask) {
            return (stateMask | STATE_RELATED);
        }

        public static boolean hasRelatedState(int stateMask) {
            return (stateMask & STATE_RELATED) != 0;
        }

        public static int setEstablishedState(int stateMask) {
            return (stateMask | STATE_ESTABLISHED);
        }

        public static boolean hasEstablishedState(int stateMask) {
            return (stateMask & STATE_ESTABLISHED) != 0;
        }

        /**
         * UNTRACKED sits on 64, apart from the four low bits, so it never collides with them.
         */
        public static int setUntrackedState(int stateMask) {
            return (stateMask | STATE_UNTRACKED);
        }

        public static boolean hasUntrackedState(int stateMask) {
            return (stateMask & STATE_UNTRACKED) != 0;
        }
    }

    /**
     * The same four public bits serve two separate ints: one chooses which owner fields to match,
     * and the other chooses which of them are inverted.
     */
    public static class OwnerModule {
        public static final int OWNER_UID = 1;
        public static final int OWNER_GID = 2;
        public static final int OWNER_PID = 4;
        public static final int OWNER_SID = 8;

        /**
         * Returns the mask with bit 1 set. The argument is not changed.
         */
        public static int setUidMatch(int matchMask) {
            return (matchMask | OWNER_UID);
        }

        public static boolean hasUidMatch(int matchMask) {
            return (matchMask & OWNER_UID) != 0;
        }

        public static int setGidMatch(int matchMask) {
            return (matchMask | OWNER_GID);
        }

        public static boolean hasGidMatch(int matchMask) {
            return (matchMask & OWNER_GID) != 0;
        }

        public static int setPidMatch(int matchMask) {
            return (matchMask | OWNER_PID);
        }

        public static boolean hasPidMatch(int matchMask) {
            return (matchMask & OWNER_PID) != 0;
        }

        public static int setSidMatch(int matchMask) {
            return (matchMask | OWNER_SID);
        }

        public static boolean hasSidMatch(int matchMask) {
            return (matchMask & OWNER_SID) != 0;
        }

        /**
         * This uses the same bit as setUidMatch, so the invert mask must be kept in its own int;
         * ORing it into the match mask would make the two indistinguishable. For example, matching
         * uid and gid with only gid inverted gives match 3 and invert 2.
         */
        public static int setUidInverted(int invertMask) {
            return (invertMask | OWNER_UID);
        }

        public static boolean isUidInverted(int invertMask) {
            return (invertMask & OWNER_UID) != 0;
        }

        public static int setGidInverted(int invertMask) {
            return (invertMask | OWNER_GID);
        }

        public static boolean isGidInverted(int invertMask) {
            return (invertMask & OWNER_GID) != 0;
        }

        public static int setPidInverted(int invertMask) {
            return (invertMask | OWNER_PID);
        }

        public static boolean isPidInverted(int invertMask) {
            return (invertMask & OWNER_PID) != 0;
        }

        public static int setSidInverted(int invertMask) {
            return (invertMask | OWNER_SID);
        }

        /**
         * The test reads only the invert mask, so SID inversion can be set without setSidMatch
         * ever being applied to the match mask.
         */
        public static boolean isSidInverted(int invertMask) {
            return (invertMask & OWNER_SID) != 0;
        }
    }
}
