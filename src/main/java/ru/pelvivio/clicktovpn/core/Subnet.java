/*
 * Holds an IPv4 address with a prefix length, and derives the prefix from a dotted netmask when
 * one is given.
 */
package ru.pelvivio.clicktovpn.core;

import java.util.Locale;

class Subnet {
    int prefixLength;
    String address;


    public Subnet(String addr, int mask) {
        prefixLength = mask;
        address = addr;
    }

    public Subnet(String addr, String netmask) {
        int foundBits = 0;
        address = addr;

        // add 2^32 so an all-zero mask still ends in a set bit
        long netm = ipToLong(netmask) + 4294967296L;
        while ((netm & 1L) == 0) {
            foundBits++;
            netm = netm >> 1;
        }

        // a non-contiguous mask falls back to a host route
        if (netm != (8589934591L >> foundBits)) {
            prefixLength = 32;
        } else {
            prefixLength = 32 - foundBits;
        }

    }


    static long ipToLong(String address) {
        long ip = 0;
        String[] parts = address.split("\\.");

        // The first octet is parsed as a long so that, for example, 255 shifted by 24 does not go
        // negative as an int; a string without four numeric parts throws.
        ip += Long.parseLong(parts[0]) << 24;
        ip += Integer.parseInt(parts[1]) << 16;
        ip += Integer.parseInt(parts[2]) << 8;
        ip += Integer.parseInt(parts[3]);

        return ip;
    }

    public long toLong() {
        return ipToLong(address);
    }


    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength);
    }
}
