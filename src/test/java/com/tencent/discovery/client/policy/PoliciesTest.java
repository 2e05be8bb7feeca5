/*
 * Tests the exception feedback policies on their own, without ZooKeeper. The blacklist policy
 * counts reports per host and port taken from a URL, and hides a node once its reports reach the
 * threshold. The null policies pass nodes through unchanged and never ask for a sync.
 */
package com.tencent.discovery.client.policy;

import com.tencent.discovery.TestSupport;
import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.client.policy.exception.feedback.BlackListExceptionFeedBackPolicy;
import com.tencent.discovery.client.policy.exception.feedback.NullExceptionFeedBackPolicy;
import com.tencent.discovery.client.policy.sync.NullSyncPolicy;
import com.tencent.discovery.common.ServiceRole;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PoliciesTest {
    private static ServiceInfo node(String ip, int port) {
        return TestSupport.node(ip, port, ServiceRole.DEFAULT);
    }

    @Test
    public void blackListDropsAnAddressAtTheThresholdOfDistinctReports() throws Exception {
        BlackListExceptionFeedBackPolicy policy = new BlackListExceptionFeedBackPolicy();
        ServiceInfo bad = node("10.0.0.1", 80);
        ServiceInfo good = node("10.0.0.2", 80);
        List<ServiceInfo> nodes = Arrays.asList(bad, good);
        // default threshold: 3 reports
        for (int i = 0; i < 2; i++) {
            // A report with a path and one without count against the same address. The sleep keeps
            // successive reports at distinct times.
            policy.receiveExceptionReport("http://10.0.0.1:80/path");
            Thread.sleep(2);
        }
        // filterOneService returns true to keep a node, and two reports are below the threshold,
        // so both nodes remain.
        assertTrue(policy.filterOneService(bad));
        assertEquals(2, policy.filterExceptionedURLs(nodes).size());
        policy.receiveExceptionReport("http://10.0.0.1:80");
        // The third report reaches the threshold, so the bad node disappears from lists and single
        // picks. A list holding only that node gives null.
        assertFalse(policy.filterOneService(bad));
        assertEquals(Collections.singleton(good), policy.filterExceptionedURLs(nodes));
        assertSame(good, policy.filterExceptionedURL(nodes));
        assertNull(policy.filterExceptionedURL(Arrays.asList(bad)));

        // a url without a host is kept under a null key and blocks no node
        policy.receiveExceptionReport("not-a-url");
        assertTrue(policy.blackList.containsKey(null));
        // The null-key entry only blocks nodes whose host matches it, so every real node is still
        // kept.
        assertTrue(policy.filterOneService(good));
    }

    @Test
    public void nullPoliciesLeaveNodesAndTheCacheAlone() {
        NullExceptionFeedBackPolicy feedBack = new NullExceptionFeedBackPolicy();
        Collection<ServiceInfo> nodes = Arrays.asList(node("10.0.0.1", 80), node("10.0.0.2", 80));
        feedBack.receiveExceptionReport("http://10.0.0.1:80");
        // The very same collection comes back, and the single pick is simply the first node.
        assertSame(nodes, feedBack.filterExceptionedURLs(nodes));
        assertEquals(node("10.0.0.1", 80), feedBack.filterExceptionedURL(nodes));
        assertNull(feedBack.filterExceptionedURL(Collections.<ServiceInfo>emptyList()));

        NullSyncPolicy sync = new NullSyncPolicy();
        assertFalse(sync.isSyncRequired());
        assertTrue(sync.isRunInSeperateThread());
        // run is called on the test thread and returns, even though the policy reports that it
        // runs in a separate thread.
        sync.run();
    }
}
