package com.tencent.discovery.zookeeper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.common.ServiceRole;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务注册信息序列化、反序列通用类
 *
 */
public class ServiceSerDeSer {
	private static Logger logger  = LoggerFactory.getLogger(ServiceSerDeSer.class);
	/**
	 * 构建服务信息
	 *
	 * @param ip server ip address
	 * @param port server port
	 * @param protocol tcp OR http....
	 * @param updateTime update data time of which record in zk.
	 * @param role see {@link ServiceRole}
	 * @return
	 */
	public static String serializeService(String ip, int port, String protocol,long updateTime,ServiceRole role){
		// Keys must match the ServiceInfo property names, because deSerializeService reads this
		// string back into that bean.
		JSONObject json = new JSONObject();
		json.put("ip",ip);
		json.put("port",port);
		json.put("protocol",protocol);
		json.put("updateTime",updateTime);
		json.put("serviceRole",role);
		return json.toString();
	}
	/**
	 * Returns null when the text cannot be read as a ServiceInfo; the cause is only logged.
	 */
	public static ServiceInfo deSerializeService(String jsonFormattedService){
		ObjectMapper objMapper = new ObjectMapper();
		try {
			return objMapper.readValue(jsonFormattedService,ServiceInfo.class);
		} catch (IOException e) {
			logger.error("",e);
			return null;
		}
	}
}
