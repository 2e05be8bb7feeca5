package com.tencent.discovery.client.policy.sync;

/**
 * 配置更新后将相关的配置信息的所有实例信息同步一下，但是不能高频度的写服务实例的信息
 */

public abstract class OnDemandDelaySyncPolicy extends BaseSyncPolicy {

}
