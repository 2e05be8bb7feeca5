package com.tencent.discovery.zookeeper;

import com.tencent.discovery.utiles.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 对zookeeper开源客户端curator的封装，方便应用程序的编写
 * 
 */
public class ZKClient {
    private static Logger logger = LoggerFactory.getLogger(ZKClient.class);
    private CuratorFramework zkClient;
    private static volatile ZKClient instance;
    private Map<String,String> registedServices = new HashMap<String,String>();
    private ZKClient(){}
    /**
     * The first call builds and starts the shared Curator client. Later calls return that client
     * until closeConn clears it. The instance is published only once its client is started.
     */
    public static ZKClient getInstance() {
        if(null == instance){
            synchronized (ZKClient.class){
                if(null == instance){
                    ZKClient client = new ZKClient();
                    client.zkClient =
                            CuratorFrameworkFactory.newClient(Config.getZKConnStr(), Config.getZKSessionTimeout(),
                                    Config.getZKConnTimeOut(), new ExponentialBackoffRetry(1000, Integer.MAX_VALUE));
                    // The listener is added before start so it also receives the first connection
                    // state change.
                    client.zkClient.getConnectionStateListenable().addListener(new ServiceSessionListener());
                    client.zkClient.start();
                    instance = client;
                }
            }
        }
        return instance;
    }
    public CuratorFramework getCuratorClient(){
        return getInstance().zkClient;
    }

    public boolean createZnode(String path, CreateMode createMode, String data) {
        try {
            // Every method in this class lower-cases the path, so callers may pass mixed case and
            // still reach the same znode. Missing parent nodes are created.
            getInstance().zkClient.create().creatingParentsIfNeeded().withMode(createMode)
                    .forPath(path.toLowerCase(), data.getBytes());
            return true;
        } catch (Exception e) {
            // An existing node, such as one left from an earlier session, is deleted and created
            // again so it holds this call's data and mode. A node that cannot be deleted, such as
            // one with children, fails the call.
            if (e instanceof KeeperException.NodeExistsException) {
                logger.debug("znode exists for path:" + path + ". will delete it and recreate it!");
                return getInstance().deleteZnode(path.toLowerCase())
                        && createZnode(path.toLowerCase(), createMode, data);
            }
            return false;
        }

    }

    public boolean createZnodeEphemeral(String path, String data) {
        return createZnode(path.toLowerCase(), CreateMode.EPHEMERAL, data);
    }

    public boolean createZnodeEphemeralSequencial(String path, String data) {
        return createZnode(path.toLowerCase(), CreateMode.EPHEMERAL_SEQUENTIAL, data);
    }

    public String getData(String path) {
        byte[] data = null;
        try {
            data = getInstance().zkClient.getData().forPath(path.toLowerCase());
            if (null == data) {
                return null;
            } else {
                return new String(data);
            }
        } catch (Exception e) {
            logger.error("get zk data failed,path:" + path, e);
            return null;
        }
    }

    public boolean deleteZnode(String path) {
        try {
            getInstance().zkClient.delete().forPath(path.toLowerCase());
            return true;
        } catch (Exception e) {
            // A node that is already gone counts as deleted, so deleting twice still returns true.
            if (e instanceof KeeperException.NoNodeException) {
                return true;
            }
            logger.error("delete znode failed!", e);
            return false;
        }
    }

    public void closeConn() {
        if(null != zkClient){
            zkClient.close();
            // Clearing the instance makes the next getInstance build and start a new client.
            instance = null;
        }
    }

    /**
     * 缓存zookeeper注册过的服务，当zookeeper连接失效，然后恢复后使用，使得原来注册的服务信息得以恢复
     */
    public void cacheRegistedServices(String zPath,String zData){
        // Keys are lower-cased the same way as in createZnode, so re-registration after a lost
        // session writes to the same path.
        synchronized (registedServices) {
            registedServices.put(zPath.toLowerCase(),zData);
        }
    }
     public void unCacheRegistedServices(String zPath){
         synchronized (registedServices) {
             registedServices.remove(zPath.toLowerCase());
         }
     }
    public Map<String, String> getRegistedServices() {
        return registedServices;
    }

    public static class ServiceSessionListener implements ConnectionStateListener {
        @Override
        public void stateChanged(CuratorFramework client, ConnectionState newState) {
            logger.info("service discovery zookeeper connection stat changed to "+ newState+ ".");
            ZKClient zkClient = ZKClient.getInstance();
            Map<String, String> registedServices = zkClient.getRegistedServices();
            // After a LOST session, ephemeral nodes are gone. This loop waits up to 100 seconds
            // per attempt for a reconnect, then re-creates every cached node. It repeats until all
            // of them succeed, or until a pass ends still connected, since such a failure would
            // recur. It runs on the Curator listener thread.
            if(newState == ConnectionState.LOST){
                while(true){
                    logger.info("service discovery processing connection LOST event,re-regist services...");
                    try {
                        if(client.blockUntilConnected(100, TimeUnit.SECONDS)){
                            boolean allsucc = true;
                            // The cache lock is held while nodes are re-created, so
                            // cacheRegistedServices and unCacheRegistedServices block until this
                            // pass ends.
                            synchronized (registedServices) {
                                for(Map.Entry<String, String> entry:registedServices.entrySet()){
                                    boolean succ = zkClient.createZnodeEphemeral(entry.getKey(),entry.getValue());
                                    if (!succ) {
                                        allsucc = false;
                                    }
                                    logger.info("re-regist service ["+ entry.getKey()+ ","+ entry.getValue()+ "] "+ (succ?"successed!":"failed!"));
                                }
                            }
                            if(allsucc || client.getZookeeperClient().isConnected()){
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                      // An interrupt, as when the client closes, ends the retry loop.
                      logger.warn("In zk connection lost event listener,thread interrupted!");
                      Thread.currentThread().interrupt();
                      break;
                    }
                }
            }
        }

    }
}
