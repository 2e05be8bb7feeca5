/*
 * Short, lower-case component names under which components are registered, such as namenode for
 * the HDFS NameNode. Fuller names obtained elsewhere are mapped onto these constants.
 */
package com.tencent.discovery.common;

/**
 * 注册在discovery中的组件名的缩写，但是从ambari中获取的却是全名，所以需要用这个来做映射
 */
public class ServiceComponentName {
    //ranger-admin
    public static final String RANGER_ADMIN = "rangeradmin";
    //HDFS
    public static final String HDFS_NAME_NODE = "namenode";
    public static final String HDFS_DATA_NODE = "datanode";
    //Hbase
    public static final String HBASE_MASTER = "hbasemaster";
    public static final String HBASE_REGIONSERVER = "regionserver";
    //Yarn
    public static final String YARN_RESOURCE_MANAGER = "resourcemanager";
    public static final String YARN_NODE_MANAGER = "nodemanager";
    //HIVE
    public static final String HIVE_SERVER = "hiveserver";
}
