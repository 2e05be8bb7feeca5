/*
 * Walks one round trip through the discovery library: two HDFS NameNode nodes are registered
 * through the static ServiceProvider, and one HiveServer node is registered through a
 * ServiceProviderOut instance. The ServiceClient singleton then reads these nodes back, one
 * returned address is reported as failing, and the NameNode list is read again. Finally every node
 * is unregistered, and the ZKClient connection is closed last, after the final unregistration.
 */
package example;

import com.tencent.discovery.client.ServiceClient;
import com.tencent.discovery.common.ServiceComponentName;
import com.tencent.discovery.common.ServiceName;
import com.tencent.discovery.common.ServiceRole;
import com.tencent.discovery.server.ServiceProvider;
import com.tencent.discovery.server.ServiceProviderOut;
import com.tencent.discovery.utiles.Config;
import com.tencent.discovery.zookeeper.ZKClient;

/**
 * Registers two services, looks them up through ServiceClient, reports one address as failing and
 * prints what it gets. ZooKeeper is found through the discover.properties beside it or -D settings.
 */
public class DiscoveryExample {
    public static void main(String[] args) {
        String cluster = Config.getClusterName();
        String hdfs = ServiceName.HDFS;
        String nameNode = ServiceComponentName.HDFS_NAME_NODE;
        ServiceProvider.registService(cluster, hdfs, nameNode, ServiceRole.MASTER, "127.0.0.1", "http", 50070);
        ServiceProvider.registService(cluster, hdfs, nameNode, ServiceRole.STANDBY, "127.0.0.2", "http", 50070);
        // hive is the result of the chained addServiceEndPoint call, which adds port 10001 to the
        // thrift port 10000 given to the constructor. Its registService takes no cluster, while
        // its unRegistService below does take one.
        ServiceProviderOut hive = new ServiceProviderOut("127.0.0.1", "thrift", 10000).addServiceEndPoint("thrift", 10001);
        hive.registService(ServiceName.HIVE, ServiceComponentName.HIVE_SERVER);

        ServiceClient client = ServiceClient.getInstance();
        String master = client.getServiceURL(cluster, hdfs, nameNode, "http", ServiceRole.MASTER);
        System.out.println("hdfs namenode MASTER: " + master);
        System.out.println("hdfs namenode, all: " + client.getServiceURLs(cluster, hdfs, nameNode, "http"));
        System.out.println("hive hiveserver, all: " + client.getServiceURLs(cluster, ServiceName.HIVE, ServiceComponentName.HIVE_SERVER, "thrift"));

        // What the following listing shows depends on the feedback policy in use. Under the
        // blacklist policy a single report stays below the threshold.
        client.exceptionFeedBack(master);
        System.out.println("after reporting " + master + ": " + client.getServiceURLs(cluster, hdfs, nameNode, "http"));

        // A node is named by protocol, ip and port, so these must be the values used when
        // registering it.
        ServiceProvider.unRegistService(cluster, hdfs, nameNode, "http", "127.0.0.1", 50070);
        ServiceProvider.unRegistService(cluster, hdfs, nameNode, "http", "127.0.0.2", 50070);
        hive.unRegistService(cluster, ServiceName.HIVE, ServiceComponentName.HIVE_SERVER);
        ZKClient.getInstance().closeConn();
    }
}
