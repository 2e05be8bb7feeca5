/*
 * Sync policy that never syncs. isSyncRequired always returns false and run returns at once, so
 * only other code keeps the cache current.
 */
package com.tencent.discovery.client.policy.sync;

/**
 * 不进行任何同步，所有服务信息依赖于serviceCache，由外界来维护
 */

public class NullSyncPolicy extends BaseSyncPolicy implements Runnable {

    @Override
    public boolean isSyncRequired() {
        return false;
    }

    @Override
    public void updateSyncCondition() {
        //do nothing...
    }

    @Override
    public boolean isRunInSeperateThread() {
        return true;
    }

    @Override
    public void run() {
        //do nothing...
    }

}
