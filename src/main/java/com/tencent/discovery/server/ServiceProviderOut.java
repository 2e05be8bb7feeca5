/*
 * Instance-based builder for one provider's ip, role and endpoint set, which then registers or
 * removes nodes with the same path layout as ServiceProvider. Unlike ServiceProvider, paths keep
 * their original case, nothing is cached, and ZKClient results are not checked, so registService
 * and unRegistService return true in every case. Each call builds paths from the endpoint set as
 * it is at that moment, so endpoints should be added before registering, and unregistering removes
 * only the endpoints currently held. The shorter overloads take the cluster from
 * Config.getClusterName and use the service name as component.
 */
package com.tencent.discovery.server;

import com.tencent.discovery.common.Const;
import com.tencent.discovery.common.ServiceRole;
import com.tencent.discovery.server.beans.ServerServiceInfo;
import com.tencent.discovery.server.beans.ServiceEndPoint;
import com.tencent.discovery.utiles.Config;
import com.tencent.discovery.zookeeper.ServiceSerDeSer;
import com.tencent.discovery.zookeeper.ZKClient;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceProviderOut {
	private static Logger logger=LoggerFactory.getLogger(ServiceProviderOut.class);
	
	/**
	 * Starts with an empty endpoint set; ip and role stay null until a constructor sets them.
	 */
	private ServerServiceInfo serviceInfo=new ServerServiceInfo();
	
	/**
	 * Leaves ip and role unset, and this class has no setter for them, so only endpoints can be
	 * added afterwards.
	 */
	public ServiceProviderOut() {};
	
	public ServiceProviderOut(String ip, ServiceRole serviceRole,String protocol, int port)
	{
		serviceInfo.setIp(ip);
		serviceInfo.getEndPoints().add(new ServiceEndPoint(protocol, port));
		serviceInfo.setServiceRole(serviceRole);
	}
	
	//默认为DEFAULT模式
	public ServiceProviderOut(String ip, String protocol, int port)
	{
		serviceInfo.setIp(ip);
		serviceInfo.getEndPoints().add(new ServiceEndPoint(protocol, port));
		serviceInfo.setServiceRole(ServiceRole.DEFAULT);
	}
	
	/**
	 * The caller's set replaces the default one by reference, so later addServiceEndPoint calls
	 * add to that same set.
	 */
	public ServiceProviderOut(String ip, ServiceRole serviceRole,Set<ServiceEndPoint> endPoints)
	{
		serviceInfo.setIp(ip);
		serviceInfo.setEndPoints(endPoints);
		serviceInfo.setServiceRole(serviceRole);
	}
	
	/**
	 * Returns this for chaining, e.g. new ServiceProviderOut(ip, "http",
	 * 80).addServiceEndPoint("rpc", 9090) holds two endpoints and registers two nodes.
	 */
	public ServiceProviderOut addServiceEndPoint(String protocol, int port)
	{
		serviceInfo.getEndPoints().add(new ServiceEndPoint(protocol, port));
		return this;
	}
	
	public ServiceProviderOut addServiceEndPoint(List<ServiceEndPoint> endPoints)
	{
		serviceInfo.getEndPoints().addAll(endPoints);
		return this;
	}
	
	public ServiceProviderOut addServiceEndPoint(ServiceEndPoint endPoint)
	{
		serviceInfo.getEndPoints().add(endPoint);
		return this;
	}
	public boolean registService(String cluster,String serviceName,String serviceCompent)
	{
		ZKClient zkClient = ZKClient.getInstance();
		for (ServiceEndPoint ep : serviceInfo.getEndPoints()) {
			// Not lowercased, unlike ServiceProvider, so the case given here is the case stored in
			// ZooKeeper.
			String zNodePath = Const.ZK_PATH_PREFIX + cluster + "/" + serviceName + "/" + serviceCompent + "/" + ep.getProtocol() + "/" + serviceInfo.getIp() + ":"
					+ ep.getPort();
			//此处不需要缓存信息
			zkClient.createZnodeEphemeral(zNodePath , 
					ServiceSerDeSer.serializeService(serviceInfo.getIp(), ep.getPort(), ep.getProtocol(),
							System.currentTimeMillis(), serviceInfo.getServiceRole()));
		}
		// Constant result, whatever createZnodeEphemeral reported.
		return true;
	}
	
	public boolean registService(String serviceName,String serviceCompent)
	{
		return registService(Config.getClusterName(), serviceName, serviceCompent);
	}

	/**
	 * The component equals the service name, e.g. registService("svc") writes under
	 * cluster/svc/svc/protocol/ip:port.
	 */
	public boolean registService(String serviceName)
	{
		return registService(Config.getClusterName(), serviceName, serviceName);
	}	

	/**
	 * Same component rule as above, with the cluster given explicitly instead of read from Config.
	 */
	public boolean registServiceNoComponent(String cluster, String serviceName) {
		return registService(cluster, serviceName, serviceName);
	}

	/**
	 * The arguments and endpoint set must match those used at registration, case included, for the
	 * same nodes to be deleted; the result is always true.
	 */
	public boolean unRegistService(String cluster, String serviceName, String serviceCompent) {
		ZKClient zkClient = ZKClient.getInstance();
		for (ServiceEndPoint ep : serviceInfo.getEndPoints()) {
			String zNodePath = Const.ZK_PATH_PREFIX + cluster + "/" + serviceName + "/" + serviceCompent + "/" + ep.getProtocol() + "/" + serviceInfo.getIp() + ":"
					+ ep.getPort();

			zkClient.deleteZnode(zNodePath);
		}
		return true;
	}
	
}
