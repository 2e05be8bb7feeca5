/*
 * Lower-case service name constants, so that code refers to one spelling instead of repeating
 * string literals such as "hdfs".
 */
package com.tencent.discovery.common;

/**
 * 服务定义在discovery代码包，这里为了防止误写
 */
public class ServiceName {
    public static final String HDFS = "hdfs";
    public static final String HBASE = "hbase";
    public static final String HIVE = "hive";
    public static final String KAFKA = "kafka";
    public static final String FLUME = "flume";
    public static final String YARN = "yarn";
    public static final String STORM = "storm";
    public static final String SPARK = "spark";
}
