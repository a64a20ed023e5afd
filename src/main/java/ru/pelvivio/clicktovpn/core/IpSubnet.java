/*
 * Holds an IPv4 or IPv6 network as a BigInteger address and a prefix length, with an included flag
 * carried along unchanged. The first and last addresses are made by clearing or setting the host
 * bits and cached on first use. containsNet, compareNetwork and equals all work on those bounds,
 * and split halves a network into two with a prefix one longer. Sorting orders by network start,
 * with the longer prefix first when starts are equal.
 */
package ru.pelvivio.clicktovpn.core;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.Locale;
import java.util.Vector;

class IpSubnet implements Comparable<IpSubnet> {

    private BigInteger address;
    public int prefixLength;
    /**
     * upperBound and lowerBound are filled on the first call and never recomputed, so they rely on
     * address and prefixLength not changing after that.
     */
    private BigInteger upperBound;
    private BigInteger lowerBound;

    boolean included;
    private boolean isIpv4;

    IpSubnet(BigInteger address, int prefixLen, boolean included, boolean ipv4) {
        this.address = address;
        this.prefixLength = prefixLen;
        this.included = included;
        this.isIpv4 = ipv4;
    }

    public IpSubnet(Subnet sub, boolean included) {
        this.included = included;
        address = BigInteger.valueOf(sub.toLong());
        this.prefixLength = sub.prefixLength;
        // A Subnet always gives an IPv4 network.
        this.isIpv4 = true;
    }

    // Sets (true) or clears (false) all host bits below the prefix
    private BigInteger getMaskedAddress(boolean boundMode) {
        BigInteger bigInt = this.address;
        int length = isIpv4 ? 32 - prefixLength : 128 - prefixLength;
        for (int i = 0; i < length; ++i)
            if (boundMode)
                bigInt = bigInt.setBit(i);
            else
                bigInt = bigInt.clearBit(i);
        return bigInt;
    }

    public int compareNetwork(IpSubnet otherSubnet) {
        int addrComp = getFirstAddress().compareTo(otherSubnet.getFirstAddress());
        if (addrComp == 0) {
            if (prefixLength > otherSubnet.prefixLength)
                return -1;
            else if (otherSubnet.prefixLength == prefixLength)
                return 0;
            else
                return 1;
        }
        else
            return addrComp;
    }

    public BigInteger getLastAddress() {
        if (null == upperBound)
            upperBound = getMaskedAddress(true);
        return upperBound;
    }

    public BigInteger getFirstAddress() {
        if (null == lowerBound)
            lowerBound = getMaskedAddress(false);
        return lowerBound;
    }

    public boolean containsNet(IpSubnet otherNet) {
        BigInteger thisLower = getFirstAddress();
        BigInteger thisHigher = getLastAddress();

        BigInteger otherLower = otherNet.getFirstAddress();
        BigInteger otherHigher = otherNet.getLastAddress();

        // BigInteger.compareTo returns only -1, 0 or 1, so these are "<=" and ">=": both ends are
        // inclusive and a network contains itself.
        boolean lowerThanBase = thisLower.compareTo(otherLower) != 1;
        boolean higherThanBase = thisHigher.compareTo(otherHigher) != -1;

        return lowerThanBase && higherThanBase;
    }

    public IpSubnet[] split() {
        IpSubnet baseNet = new IpSubnet(getFirstAddress(), prefixLength + 1, included, isIpv4);
        IpSubnet linkedNet = new IpSubnet(baseNet.getLastAddress().add(BigInteger.ONE), prefixLength + 1, included, isIpv4);
        return new IpSubnet[]{baseNet, linkedNet};
    }

    @Override
    public int compareTo(IpSubnet o) {
        return this.compareNetwork(o);
    }

    String getAddress() {
        // Only the low 32 bits are read; each octet is shifted down and taken mod 256, so
        // 0x0A010203 prints as 10.1.2.3.
        long ip = address.longValue();
        return String.format(Locale.US,"%d.%d.%d.%d",
                (ip >> 24) % 256,
                (ip >> 16) % 256,
                (ip >> 8) % 256,
                ip % 256);
    }

    String getIPv6Address() {
        BigInteger ip = address;
        // Other values print as hex 16-bit groups, most significant first, with no "::"
        // shortening; leading zero groups are not emitted because the loop stops once the
        // remaining value is zero.
        if (ip.compareTo(BigInteger.ZERO) == 0 && prefixLength == 0) {
            return "::";
        } else {
            Vector<String> parts = new Vector<>();
            BigInteger mask = new BigInteger("65536");
            while (ip.compareTo(BigInteger.ZERO) == 1) {
                parts.add(0, String.format(Locale.US, "%x", ip.mod(mask).longValue()));
                ip = ip.shiftRight(16);
            }
            return TextUtils.join(":", parts);
        }
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IpSubnet) {
            // A non-IpSubnet argument falls back to identity comparison in Object.equals.
            IpSubnet other = (IpSubnet) obj;
            // included and the address family are not compared, only the prefix and the network
            // address.
            return prefixLength == other.prefixLength && other.getFirstAddress().equals(getFirstAddress());
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public String toString() {
        if (isIpv4)
            return String.format(Locale.US, "%s/%d", getAddress(), prefixLength);
        else
            return String.format(Locale.US, "%s/%d", getIPv6Address(), prefixLength);
    }
}
