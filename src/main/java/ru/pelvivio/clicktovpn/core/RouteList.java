/*
 * Keeps routes as a sorted set of subnets and turns them into the list of includes handed to the
 * VPN builder: reduceRoutes walks the entries in queue order and splits pieces until none overlap,
 * and getIncludedRoutes keeps the included results.
 */
package ru.pelvivio.clicktovpn.core;

import android.os.Build;

import java.util.Collection;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Each entry carries an include flag; reduceRoutes resolves overlaps between included and
 * excluded entries.
 */
public class RouteList {
    TreeSet<IpSubnet> routes = new TreeSet<IpSubnet>();

    public void clear() {
        routes.clear();
    }

    void addRoute(Subnet subnet, boolean include) {
        routes.add(new IpSubnet(subnet, include));
    }

    TreeSet<IpSubnet> reduceRoutes() {

        // The PriorityQueue hands out subnets in IpSubnet's own order; split pieces are pushed
        // back and handled later in that same order.
        PriorityQueue<IpSubnet> unsorted = new PriorityQueue<IpSubnet>(routes);
        TreeSet<IpSubnet> lessRoutes = new TreeSet<IpSubnet>();
        IpSubnet left = unsorted.poll();

        if (null != left) {
            while (left != null) {
                IpSubnet right = unsorted.poll();
                // No real Right element remains
                if (right == null || left.getLastAddress().compareTo(right.getFirstAddress()) == -1) {
                    // Left ends before right begins, so nothing later can overlap it and it is
                    // kept as final.
                    lessRoutes.add(left);
                    left = right;
                    continue;

                } else if (left.getFirstAddress().equals(right.getFirstAddress()) && left.prefixLength >= right.prefixLength) {
                    // Same addresses different Prefix
                    if (left.included != right.included) {
                        // The flags differ, so right is split; its pieces are requeued without
                        // duplicates, the first piece is skipped when it ends where left ends, and
                        // left carries on as current.
                        IpSubnet[] split = right.split();
                        if (!unsorted.contains(split[1])) {
                            unsorted.add(split[1]);
                        }
                        if (!split[0].getLastAddress().equals(left.getLastAddress()))
                            if (!unsorted.contains(split[0])) {
                                unsorted.add(split[0]);
                            }
                        right = left;
                    }
                    // else drop left
                } else if (left.included == right.included) {
                    // keep left, drop right
                    right = left;
                } else {
                    // In the remaining case the flags differ: left is split, right and the second
                    // piece are requeued (only right if that piece has right's prefix), and the
                    // first piece becomes current.
                    IpSubnet[] split = left.split();

                    if (split[1].prefixLength == right.prefixLength) {
                        unsorted.add(right);
                    } else {
                        unsorted.add(split[1]);
                        unsorted.add(right);
                    }
                    right = split[0];
                }
                left = right;
            }
        }
        return lessRoutes;
    }


    Collection<IpSubnet> getIncludedRoutes() {
        // This local shadows the field, so this.routes below means the unreduced set.
        TreeSet<IpSubnet> routes = reduceRoutes();
        Vector<IpSubnet> includes = new Vector<IpSubnet>();

        for (IpSubnet sub : routes) {
            if (sub.included) {
                includes.add(sub);
            }
        }
        // Below KitKat, each original included route that reduction changed is added again whole,
        // unless it contains an excluded reduced route.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            for (IpSubnet sub : this.routes) {
                boolean contained = false;

                if (sub.included && !routes.contains(sub)) {
                    for (IpSubnet reducedSub : routes) {
                        if (!reducedSub.included) {
                            if (sub.containsNet(reducedSub)) {
                                contained = true;
                                break;
                            }
                        }
                    }
                    if (!contained) {
                        includes.add(sub);
                    }
                }
            }
        }
        return includes;
    }
}
