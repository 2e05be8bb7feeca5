/*
 * Static helpers that publish or withdraw a service provider's endpoints in ZooKeeper through the
 * shared ZKClient instance. For each endpoint they build a path from the cluster, service,
 * component, protocol and ip:port, lowercase it, and create or delete that node, combining the
 * per-endpoint results into one boolean. Registration writes a serialized record carrying ip,
 * port, protocol, current time and role, and records a local cache entry for successful DEFAULT or
 * PEER registrations. The narrower registService overloads each wrap their arguments one level up
 * until the loop over a ServerServiceInfo runs.
 */
package com.tencent.discovery.server;

import com.tencent.discovery.common.Const;
import com.tencent.discovery.common.ServiceRole;
import com.tencent.discovery.server.beans.ServerServiceInfo;
import com.tencent.discovery.server.beans.ServiceEndPoint;
import com.tencent.discovery.zookeeper.ServiceSerDeSer;
import com.tencent.discovery.zookeeper.ZKClient;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceProvider {
	private static Logger logger=LoggerFactory.getLogger(ServiceProvider.class);
	
    /**
     * Deletes one node per endpoint and keeps going after a failure, so the result is false if any
     * delete reported failure; an empty endpoint set returns true.
     */
    public static boolean unRegistService(String cluster,String serviceName,String serviceCompent,
    		ServerServiceInfo serviceInfo) {
		ZKClient zkClient = ZKClient.getInstance();
		boolean allSucc = true;
		for (ServiceEndPoint ep : serviceInfo.getEndPoints()) {
			String zNodePath = Const.ZK_PATH_PREFIX + cluster + "/" + serviceName + "/" + serviceCompent + "/" + ep.getProtocol() + "/" + serviceInfo.getIp() + ":"
					+ ep.getPort();
			boolean succ = zkClient.deleteZnode(zNodePath.toLowerCase());
			if (!succ) allSucc = false;
			// The cache entry is dropped even when the delete failed, using the same lowercased
			// key that registService caches under.
			zkClient.unCacheRegistedServices(zNodePath.toLowerCase());
		}
		return allSucc;
    }
    
    /**
     * Returns false when the delete failed; the cache entry is dropped either way.
     */
    public static boolean unRegistService(String cluster,String serviceName,String serviceCompent,String protocol,String ip, int port) {
		ZKClient zkClient = ZKClient.getInstance();
		boolean allSucc = true;
		// Same layout and lowercasing as the loop-based overloads, so a single endpoint registered
		// through any registService overload can be removed here.
		String zNodePath = Const.ZK_PATH_PREFIX + cluster + "/" + serviceName + "/" + serviceCompent + "/" + protocol + "/" + ip + ":"
				+ port;
		if (!zkClient.deleteZnode(zNodePath.toLowerCase())) allSucc = false;
		zkClient.unCacheRegistedServices(zNodePath.toLowerCase());
		return allSucc;
    }

    /**
     * Creates one ephemeral node per endpoint; one failed create does not stop the others, and the
     * result is false if any failed, true for an empty endpoint set.
     */
    public static boolean registService(String cluster,String serviceName,String serviceCompent,ServerServiceInfo serviceInfo) {
		ZKClient zkClient = ZKClient.getInstance();
		boolean allSucc = true;
		for (ServiceEndPoint ep : serviceInfo.getEndPoints()) {
			String zNodePath = Const.ZK_PATH_PREFIX + cluster + "/" + serviceName + "/" + serviceCompent + "/" + ep.getProtocol() + "/" + serviceInfo.getIp() + ":"
					+ ep.getPort();
			// The timestamp is taken per endpoint, so endpoints registered in one call can carry
			// slightly different times.
			String znodeData = ServiceSerDeSer.serializeService(serviceInfo.getIp(), ep.getPort(), ep.getProtocol(),
					System.currentTimeMillis(), serviceInfo.getServiceRole());
			boolean succ = zkClient.createZnodeEphemeral(zNodePath.toLowerCase(), znodeData);
			if (!succ) allSucc = false;
			// Only successful creates whose role is DEFAULT or PEER are cached; other roles are
			// written to ZooKeeper but leave no cache entry.
			if (succ&&(serviceInfo.getServiceRole()==ServiceRole.DEFAULT||serviceInfo.getServiceRole()==ServiceRole.PEER)) {
				zkClient.cacheRegistedServices(zNodePath.toLowerCase(), znodeData);
			}
		}
		return allSucc;
    }

    /**
     * The given set is stored by reference in a fresh ServerServiceInfo, since setEndPoints
     * assigns the field directly.
     */
    public static boolean registService(String cluster,String serviceName,String serviceCompent,ServiceRole role,String ip, Set<ServiceEndPoint> endPoints) {
		ServerServiceInfo serviceInfo = new ServerServiceInfo();
		serviceInfo.setIp(ip);
		serviceInfo.setEndPoints(endPoints);
		serviceInfo.setServiceRole(role);
		return registService(cluster,serviceName,serviceCompent,serviceInfo);
    }
    
    /**
     * Wraps a single endpoint in a new HashSet so it follows the same per-endpoint loop.
     */
    public static boolean registService(String cluster,String serviceName,String serviceCompent,ServiceRole role,String ip, ServiceEndPoint endPoint) {
		Set<ServiceEndPoint> endPoints = new HashSet<ServiceEndPoint>();
		endPoints.add(endPoint);
		return registService(cluster,serviceName,serviceCompent, role,ip, endPoints);
    }

    public static boolean registService(String cluster,String serviceName,String serviceCompent,ServiceRole role,String ip, String protocol, int port) {
		ServiceEndPoint endPoint = new ServiceEndPoint(protocol, port);
		return registService(cluster,serviceName,serviceCompent,role, ip, endPoint);
    }
	
	
}
