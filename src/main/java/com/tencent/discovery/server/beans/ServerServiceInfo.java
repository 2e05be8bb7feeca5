/*
 * Mutable holder for one provider's ip, role and endpoint set, read by both provider classes to
 * build one node per endpoint.
 */
package com.tencent.discovery.server.beans;

import com.tencent.discovery.common.ServiceRole;

import java.util.HashSet;
import java.util.Set;

//服务提供者的服务信息
public class ServerServiceInfo {
	private String ip;
	/**
	 * Non-null from the start, so callers can add to getEndPoints directly; setEndPoints swaps in
	 * the given reference.
	 */
	private Set<ServiceEndPoint> endPoints=new HashSet<ServiceEndPoint>();
	private ServiceRole serviceRole;
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public Set<ServiceEndPoint> getEndPoints() {
		return endPoints;
	}
	public void setEndPoints(Set<ServiceEndPoint> endPoints) {
		this.endPoints = endPoints;
	}
	public ServiceRole getServiceRole() {
		return serviceRole;
	}
	public void setServiceRole(ServiceRole serviceRole) {
		this.serviceRole = serviceRole;
	}
	
	
}
