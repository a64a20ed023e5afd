package ru.pelvivio.clicktovpn.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteListTest {
    private final RouteList routes = new RouteList();

    @Test
    public void anExcludedSubnetIsCutOutOfAnIncludedOne() {
        routes.addRoute(new Subnet("0.0.0.0", 0), true);
        routes.addRoute(new Subnet("192.168.1.0", 24), false);

        List<String> included = included();
        assertEquals(24, included.size());
        assertEquals(Arrays.asList("0.0.0.0/1", "128.0.0.0/2"), included.subList(0, 2));
        assertEquals(Arrays.asList("192.168.0.0/24", "192.168.2.0/23"), included.subList(5, 7));
    }

    @Test
    public void aNestedRouteOfTheSameKindGoesIntoTheWiderOne() {
        routes.addRoute(new Subnet("10.1.0.0", 16), true);
        routes.addRoute(new Subnet("10.0.0.0", 8), true);

        assertEquals(Arrays.asList("10.0.0.0/8"), included());
    }

    @Test
    public void anIncludedRouteInsideAnExcludedOneStays() {
        routes.addRoute(new Subnet("10.0.0.0", 8), false);
        routes.addRoute(new Subnet("10.1.0.0", 16), true);
        routes.addRoute(new Subnet("10.0.0.0", 24), true);

        // Included routes inside an excluded one survive, and the result follows address order,
        // not the order the routes were added.
        assertEquals(Arrays.asList("10.0.0.0/24", "10.1.0.0/16"), included());
    }

    @Test
    public void aNetmaskGivesItsPrefixLengthAndAGappedOneAHostRoute() {
        assertEquals(24, new Subnet("10.0.0.0", "255.255.255.0").prefixLength);
        assertEquals(0, new Subnet("0.0.0.0", "0.0.0.0").prefixLength);
        assertEquals(32, new Subnet("10.0.0.1", "255.255.255.255").prefixLength);
        // A mask with gaps in its bits gives 32, a single-host route.
        assertEquals(32, new Subnet("10.0.0.0", "255.0.255.0").prefixLength);
    }

    private List<String> included() {
        List<String> result = new ArrayList<>();
        for (IpSubnet subnet : routes.getIncludedRoutes()) {
            result.add(subnet.toString());
        }
        return result;
    }
}
