package com.tencent.discovery.client.policy.sync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在遇到服务调用异常的时候需要立即进行同步（手动）
 * app层再请求其他service失败的情况下，调用该方法反馈一下异常信息，这样client会根据策略来做同步的动作
 */
public abstract class OnExceptionSyncPolicy extends BaseSyncPolicy implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(OnExceptionSyncPolicy.class);
    /**
     * Static, so the flag is shared by every instance, and updateSyncCondition clears it for all
     * of them. Volatile, so the sync thread sees a report made on another thread.
     */
    private static volatile boolean needSync = false;

    /**
     * The app calls this after a failed call to another service; run syncs at its next check.
     */
    public void receiveExceptionReport(String url) {
        needSync = true;
    }

    @Override
    public boolean isSyncRequired() {
        return needSync;
    }

    @Override
    public void updateSyncCondition() {
        needSync = false;
    }

    @Override
    public boolean isRunInSeperateThread() {
        return true;
    }

    @Override
    public void run() {
        while (true) {
            if (isSyncRequired()) {
                doSync();
                updateSyncCondition();
            }
            // Checks the flag once a second. An interrupted sleep ends the loop, so the owner can
            // stop the thread.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("service sync failed!", e);
                return;
            }
        }
    }
}
