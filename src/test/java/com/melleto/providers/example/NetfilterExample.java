/*
 * Builds the encoded column values for one filter row and one nat row and prints each column name
 * with its value, without calling the provider. After each packed int it prints the form decoded
 * back from that int, so the output shows whether encoding and decoding agree.
 */
package com.melleto.providers.example;

import com.melleto.providers.Netfilter;
import com.melleto.providers.Netfilter.Filter;
import com.melleto.providers.Netfilter.Nat;

/**
 * Describes two rules as a client app would before handing them to the provider: a filter rule
 * that accepts established and related tcp traffic from source ports 40000-40100, and a nat rule
 * that redirects incoming traffic to ports 8000-8080. Run it with the README's command.
 */
public class NetfilterExample {
    public static void main(String[] args) {
        // 40000 lands in the high 16 bits, so the packed int prints negative, and the decoded
        // 40000-40100 after it is the readable form.
        int sourcePorts = Netfilter.TcpModule.getEncodedPortRange(40000, 40100);
        // Established and related are set on an empty mask, so the printout shows both as true and
        // new as false.
        int stateMask = Netfilter.StateModule.setRelatedState(Netfilter.StateModule.setEstablishedState(0));
        System.out.println("filter rule -> " + Filter.CONTENT_URI);
        System.out.println("  " + Filter.CHAIN + " = " + Filter.Chains.OUTPUT);
        System.out.println("  " + Filter.TARGET + " = " + Netfilter.Targets.ACCEPT);
        // The protocol column holds the numeric code, and its name is printed only for reading.
        System.out.println("  " + Filter.PROTOCOL + " = " + Netfilter.Protocols.TCP
                + " (" + Netfilter.Protocols.getNameForProtocol(Netfilter.Protocols.TCP) + ")");
        System.out.println("  " + Filter.TCP_SOURCE_PORT + " = " + sourcePorts
                + " (" + Netfilter.TcpModule.getLowerPortFromRange(sourcePorts)
                + "-" + Netfilter.TcpModule.getUpperPortFromRange(sourcePorts) + ")");
        System.out.println("  " + Filter.STATE_MASK + " = " + stateMask
                + " (established " + Netfilter.StateModule.hasEstablishedState(stateMask)
                + ", related " + Netfilter.StateModule.hasRelatedState(stateMask)
                + ", new " + Netfilter.StateModule.hasNewState(stateMask) + ")");

        // Packs to 8000 * 65536 + 8080 = 524296080, the value printed before the decoded range.
        int redirectPorts = Netfilter.RedirectTarget.getEncodedPortRange(8000, 8080);
        System.out.println("nat rule -> " + Nat.CONTENT_URI);
        System.out.println("  " + Nat.CHAIN + " = " + Nat.Chains.PREROUTING);
        System.out.println("  " + Nat.TARGET + " = " + Netfilter.Targets.REDIRECT);
        System.out.println("  " + Nat.REDIRECT_PORTS + " = " + redirectPorts
                + " (" + Netfilter.RedirectTarget.getLowerPortFromRange(redirectPorts)
                + "-" + Netfilter.RedirectTarget.getUpperPortFromRange(redirectPorts) + ")");
    }
}
