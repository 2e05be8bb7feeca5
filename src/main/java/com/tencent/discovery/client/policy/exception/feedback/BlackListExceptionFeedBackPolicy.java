/*
 * Keeps a per host:port record of recent failure reports and hides hosts that have too many of
 * them. receiveExceptionReport adds the current time to the host's timestamp set. The filter
 * methods reject a service once its set holds threshould or more entries. A daemon thread, started
 * by each instance, drops timestamps older than checkTime every five seconds. Reporting and
 * purging share the lock on this, while the filters read only through the synchronized map.
 */
package com.tencent.discovery.client.policy.exception.feedback;

import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.utiles.Config;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现删除异常黑名单的策略，开启一个线程定期删除黑名单中超过一定时间的记录
 */
 
public class BlackListExceptionFeedBackPolicy extends BaseExceptionFeedBackPolicy implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(BlackListExceptionFeedBackPolicy.class);

    /**
     * Keys are "ip:port" strings in the same form that getIPPort and filterOneService build.
     * Timestamps are milliseconds, so two reports in the same millisecond count once. Sets that
     * purging empties stay in the map and then pass the filter.
     */
    public Map<String, TreeSet<Long>> blackList = Collections.synchronizedMap(new HashMap<String, TreeSet<Long>>());

    /**
     * Config gives seconds, and multiplying by 1000 lets the value be compared with millisecond
     * timestamps.
     */
    private static final int checkTime = Config.getExceptionFeedBackBlackListPolicyCheckTime() * 1000;

    private static final int threshould = Config.getExceptionFeedBackBlackListPolicyCheckThreshould();

    //检查黑名单，定期删除其中的无效条目的线程
    public BlackListExceptionFeedBackPolicy() {
        Thread t = new Thread(this);
        t.setName("ServiceDiscovery-BlackListFeeadBack");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public Collection filterExceptionedURLs(Collection<ServiceInfo> services) {
        // A HashSet drops the input order and merges services that are equal by equals.
        Collection<ServiceInfo> okServices = new HashSet<ServiceInfo>();
        for (ServiceInfo service : services) {
            boolean pass = filterOneService(service);
            if (pass) {
                okServices.add(service);
            }
        }
        return okServices;
    }

    @Override
    public ServiceInfo filterExceptionedURL(Collection<ServiceInfo> services) {
        // Returns the first passing service in iteration order, or null if none pass or the input
        // is empty.
        for (ServiceInfo aService : services) {
            boolean pass = filterOneService(aService);
            if (pass) {
                return aService;
            }
        }
        return null;
    }

    public boolean filterOneService(ServiceInfo aService) {
        TreeSet set = blackList.get(aService.getIp() + ":" + aService.getPort());
        if (null == set) {
            return true;
        } else {
            // Suppose threshould is 3 and checkTime is 60 s. A third report within a minute blocks
            // the host until its oldest report ages out, and the five-second purge notices this up
            // to five seconds late.
            if (set.size() >= threshould) {
                return false;
            }
            return true;
        }
    }

    @Override
    public synchronized void receiveExceptionReport(String url) {
        String key = getIPPort(url);
        TreeSet<Long> set = blackList.get(key);
        if (null == set) {
            set = new TreeSet<Long>();
        }
        set.add(System.currentTimeMillis());
        blackList.put(key, set);
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Holds the lock receiveExceptionReport takes, so no report adds a key or a
                // timestamp while the map and its sets are scanned.
                synchronized (this) {
                    for (Set<Long> set : blackList.values()) {
                        // Iterating a copy lets items be removed from set without breaking the
                        // loop.
                        Set<Long> tmp = new HashSet<Long>();
                        tmp.addAll(set);
                        for (Long item : tmp) {
                            //删除超过检查时间的记录
                            if (item < System.currentTimeMillis() - checkTime) {
                                set.remove(item);
                            }
                        }
                    }
                }
                Thread.sleep(5000);
            } catch (Exception e) {
                logger.error("update black list failed!", e);
            }
        }
    }
}
