package com.tencent.discovery.client.policy.sync;

/**
 * <p> Function: 服务信息缓存同步策略；主要是指：同步服务信息的时机
 */
public interface IServiceInfoSyncPolicy {
    //执行sync动作，从zk将service信息sync to cache
    public void doSync();

    // 由子类决定什么时候对zk进行sync操作
    public boolean isSyncRequired();

    // 在sync动作完成之后，更新sync条件，比如时间等
    public void updateSyncCondition();

    /**
     * 是否需要另启线程来执行该policy，如果需要，是需要实现Runnable接口的
     */
    boolean isRunInSeperateThread();
}
