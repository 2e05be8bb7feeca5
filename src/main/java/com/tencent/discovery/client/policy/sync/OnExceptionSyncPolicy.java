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
     * of them.
     */
    private static boolean needSync = false;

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
            }
            // Checks the flag once a second. Only an interrupted sleep is caught, and the loop
            // continues after it.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("service sync failed!", e);
            }
        }
    }
}
