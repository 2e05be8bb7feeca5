/*
 * Pairs a protocol with a port and has value equality, so repeated pairs collapse in hash-based
 * collections. A null protocol is accepted by both Objects.equals and Objects.hash.
 */
package com.tencent.discovery.server.beans;

import java.util.Objects;

//服务提供者的一个服务端点：协议与端口
public class ServiceEndPoint {
	private String protocol;
	private int port;
	public ServiceEndPoint(String protocol, int port) {
		this.protocol = protocol;
		this.port = port;
	}
	public String getProtocol() {
		return protocol;
	}
	public int getPort() {
		return port;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ServiceEndPoint)) return false;
		ServiceEndPoint that = (ServiceEndPoint) o;
		return port == that.port && Objects.equals(protocol, that.protocol);
	}
	@Override
	public int hashCode() {
		return Objects.hash(protocol, port);
	}
}
