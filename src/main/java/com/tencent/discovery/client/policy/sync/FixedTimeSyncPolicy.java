/*
 * Reloads cached service info from ZooKeeper on a timer. run wakes every five seconds and asks
 * isSyncRequired whether the configured interval has passed since lastUpdateTime. If it has,
 * doSync reloads through the base class and then stamps the time. Because the stamp comes after
 * the reload, a reload that throws is retried on the next tick.
 */
package com.tencent.discovery.client.policy.sync;

import com.tencent.discovery.utiles.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时同步策略
 */
public class FixedTimeSyncPolicy extends BaseSyncPolicy implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(FixedTimeSyncPolicy.class);

    /**
     * -1 makes the first check true, so the first tick syncs at once.
     */
    private long lastUpdateTime = -1;
    private long interval = Config.getServiceInfoFixedTimeSyncInterval();

    @Override
    public void updateSyncCondition() {
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void doSync() {
        logger.info("start sync service info from zk...");
        super.doSync();
        updateSyncCondition();
        logger.info("end sync service info from zk!");
    }

    @Override
    public boolean isSyncRequired() {
        long curTime = System.currentTimeMillis();
        if (interval <= (curTime - lastUpdateTime)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRunInSeperateThread() {
        return true;
    }

    @Override
    public void run() {
        while (true) {
            try {
                if(isSyncRequired()) {
                    doSync();
                }
                // With five-second polling, a sync starts up to five seconds after the interval
                // has elapsed.
                Thread.sleep(5000);
            } catch (Exception e) {
                logger.error("sync service failed!", e);
            }
        }
    }
}
