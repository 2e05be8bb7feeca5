/*
 * Holds property names for the ZooKeeper connection, the cluster name, the fixed-time sync
 * interval, the blacklist feedback settings and server defaults. It also holds the ZooKeeper root
 * under which service nodes are read.
 */
package com.tencent.discovery.common;

/**
 * 常量类
 */

public class Const {
    public static final String ZOOKEEPER_CONN_STR = "discovery.service.zk.conn.str";
    public static final String ZOOKEEPER_CONN_TIMEOUT = "discovery.service.zk.conn.timeout.millis";
    public static final String ZOOKEEPER_SESSION_TIMEOUT = "discovery.service.zk.session.timeout.millis";
    /**
     * The trailing slash is needed because BaseSyncPolicy appends cache keys directly, so a key
     * such as c1/hdfs/namenode/rpc becomes a full node path.
     */
    public static final String ZK_PATH_PREFIX = "/service-discovery/";

    public static final String CLUSTER_NAME_KEY = "discovery.cluster.name";

    public static final String SERVICE_CLIENT_FIXEDTIME_SYNC_INTERVAL = "discovery.service.client.fixedtime.sync.interval.millis";

    //client侧的异常反馈信息记录策略信息
    public static final String EXCEPTION_FEEDBACK_BLACKLIST_POLICY_CHECKTIME_LONG = "discovery.exception.feedback.blacklist.policy.checktime.seconds";      //对异常的反馈信息定期检查
    /**
     * Together with the check time above, this sets how many reports inside that window block a
     * host.
     */
    public static final String EXCEPTION_FEEDBACK_BLACKLIST_POLICY_CHECKCOUNT_THRESHOUD = "discovery.exception.feedback.blacklist.policy.checkcount.threshoud";     //在检查时间阈值范围内，异常的次数

    public static final String AMBARI_USER = "discovery.tbds.server.default.user";
    public static final String AMBARI_PASS = "discovery.tbds.server.default.password";
    public static final String AMBARI_URL = "discovery.tbds.server.default.url";
}
