/*
 * Process-wide configuration held in one static Properties map, filled once when the class loads:
 * first from every discover.properties on the classpath, then from environment variables, then
 * from JVM system properties, with each later source overwriting equal keys. The getters read that
 * map, and the typed ones parse the string on every call, either throwing or falling back to a
 * default. getZKConnStr uses a configured ZooKeeper connection string if present; otherwise it
 * asks Ambari for the ZooKeeper client port and hosts, builds a comma-separated host:port list and
 * stores it back so later calls skip Ambari.
 */
package com.tencent.discovery.utiles;

import com.tencent.discovery.ambari.client.AmbariAPI;
import com.tencent.discovery.common.Const;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class Config {
	private static Logger logger=LoggerFactory.getLogger(Config.class);
	/**
	 * Public and mutable; setProperty or direct puts change what every getter returns afterwards.
	 */
	public static Properties propMap = new Properties();

	public static String EMPTY_STR = "";
	private static String configFileProperties = "classpath*:discover.properties";
	/**
	 * Order matters: files load first so environment variables and then system properties override
	 * them.
	 */
	static
	{
		//load properties files in classpath 
		loadConfigFromFile();
		//system prop override those of in files
		loadConfigFromSystemProp();
	}
	public static boolean loadConfigFromFile ()
	{
		try {
			ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			// The classpath*: pattern returns every matching file across all classpath roots, not
			// only the first.
			Resource[] resourcesProperties =resolver.getResources(configFileProperties); 
			if(resourcesProperties == null || resourcesProperties.length == 0) 
			{
				logger.error("service discovery module find no config files,discovery service may work not properly!");
				return false;
			}
			// One Properties object accumulates all files, so a key in a later file overwrites an
			// earlier one and the full accumulated set is copied into propMap after each file.
			Properties properties = new Properties();
			
			for(Resource res : resourcesProperties) {
				try (InputStream in = res.getInputStream()) {
					properties.load(in);
				}
				 for(Map.Entry<Object, Object> entry:properties.entrySet()) {
			          if(null!=entry.getKey()){
			        	  propMap.put((String)entry.getKey(), (String)entry.getValue());
			          }
			        }
			}
		
		} catch (IOException e) {
			logger.error("",e);
		}
		// Reached even after an IOException, which is only logged; false is returned only when no
		// file was found.
		return true;
	}
	
	/**
	 * 加载系统已有属性 还可加载命令行运行时传入的属性
	 */
	public static void loadConfigFromSystemProp()
	{
	  Map<String, String> env = System.getenv();    
      for (Iterator it=env.entrySet().iterator();it.hasNext();) {    
       Map.Entry entry= (Map.Entry)it.next();
       propMap.setProperty((String)entry.getKey(), (String)entry.getValue());
      }    
      
      //Properties
      env = (Map)System.getProperties();    
      for (Iterator it=env.entrySet().iterator();it.hasNext();) {    
       Map.Entry entry= (Map.Entry)it.next();
       propMap.setProperty((String)entry.getKey(), (String)entry.getValue());
      }  
	}
	public static String getZKConnStr()
	{
		// A value from files, environment, system properties, setProperty or an earlier Ambari
		// lookup skips Ambari entirely.
		if(null!= propMap.getProperty(Const.ZOOKEEPER_CONN_STR))
		{
			logger.debug("get zk conn str from config cache,not from ambari!");
			return propMap.getProperty(Const.ZOOKEEPER_CONN_STR);
		}
		String user = getProperty(Const.AMBARI_USER);
		String password = getProperty(Const.AMBARI_PASS);
		String url = getProperty(Const.AMBARI_URL);
		logger.info("[service discovery]get ambari config:ambari user:"+user+",ambari url:"+url);
		if(null==user||null==password||null==url)
		{
			logger.warn("[service discovery]: cannot get ambari user or pass or url,so cannot get any service url!");
			// Returns an empty string rather than null when any Ambari credential is missing.
			return "";
		}
		AmbariAPI ambariClient = new AmbariAPI(url, user, password);
		
		String zkClientPort = null;
		List<String> zkClientIP = null;
		int tryCount = 0;
		// At most 10 attempts: tryCount is incremented by the check itself, so a failed attempt n
		// logs 10-n retries left and sleeps 2 s, including after the tenth, for up to 20 s of
		// waiting; a successful attempt breaks out.
		while (tryCount++ < 10)
		{
			try{
				zkClientPort = ambariClient.getConfigValue("zoo.cfg/clientPort");
				zkClientIP = ambariClient.getComponentHosts("ZOOKEEPER/ZOOKEEPER_SERVER");
			}
			catch(Exception e)
			{
				logger.error("get zk info from ambari failed,"+(10-tryCount)+" retry count left...");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					logger.error("",e1);
				}
				continue;
			}
			break;
		}
		
		// After ten failures the port or host list is still null; an empty host list is also
		// rejected here, which keeps the trailing-comma trim below from running on an empty
		// string.
		if(null== zkClientPort || null == zkClientIP||zkClientIP.size()==0)
		{
			logger.error("Cannot get ZK info from ambari,please check related ambari conf and make sure amabri service is available!");
			return "";
		}
		
		String ret="";
		for(String ip: zkClientIP)
		{
			// E.g. hosts [zk1, zk2] with port "2181" build "zk1:2181,zk2:2181," and the trailing
			// comma is cut off below.
			ret+=ip+":"+zkClientPort+",";
		}
		logger.info("get zk conn str from ambari:"+ret);
		ret = ret.substring(0, ret.length() - 1);
		// Cached so the next call returns at the first check without contacting Ambari.
		propMap.put(Const.ZOOKEEPER_CONN_STR, ret);
		return ret;
	}
	
	/**
	 * Missing or blank values fall back to "default", which is not stored, so the error is logged
	 * on every call.
	 */
	public static String getClusterName() {
		String clusterName = (String)propMap.get(Const.CLUSTER_NAME_KEY);
		if(null==clusterName||clusterName.trim().equals("")) 
		{
			logger.error("No cluster name provided, use 'default' as cluster Name.");
			return "default";
		}
		
		return clusterName;
	}


    public static String getProperty(String key)
    {
    	return propMap.get(key)==null?null:(String)propMap.get(key);
    }
    /**
     * Throws NumberFormatException when the key is missing or not an integer; Integer.parseInt
     * rejects null too.
     */
    public static int getIntProperty(String key)
    {
    	String strVal = propMap.getProperty(key);
    	return Integer.parseInt(strVal);
    }
    
    /**
     * Any parse failure, including a missing key, yields the default, e.g. "60s" returns
     * defaultval.
     */
    public static int getIntProperty(String key,int defaultval)
    {
    	String strVal = propMap.getProperty(key);
    	int ret;
    	try{
    		ret = Integer.parseInt(strVal);
    	}
    	catch(Exception e)
    	{
    		return defaultval;
    	}
    	return ret;
    }
    
    public static long getLongProperty(String key)
    {
    	String strVal = propMap.getProperty(key);
    	return Long.parseLong(strVal);
    }
    public static long getLongProperty(String key,long defaultVal)
    {
    	String strVal = propMap.getProperty(key);
    	long ret;
    	try{
    		ret = Long.parseLong(strVal);
    	}catch(Exception e)
    	{
    		return defaultVal;
    	}
    	return ret;
    }
    /**
     * Defaults to 60000 when the key is absent or not an integer; the connection timeout below
     * defaults to 20000.
     */
    public static int getZKSessionTimeout()
    {
    	return getIntProperty(Const.ZOOKEEPER_SESSION_TIMEOUT, 60000);
    }
    public static int getZKConnTimeOut()
    {
    	return getIntProperty(Const.ZOOKEEPER_CONN_TIMEOUT, 20000);
    }

    /**
     * Falls back to 60 here and to a threshold of 3 below when unset or unparsable.
     */
    public static int getExceptionFeedBackBlackListPolicyCheckTime()
    {
		return getIntProperty(Const.EXCEPTION_FEEDBACK_BLACKLIST_POLICY_CHECKTIME_LONG, 60);
    }
    
    public static int getExceptionFeedBackBlackListPolicyCheckThreshould()
    {
		return getIntProperty(Const.EXCEPTION_FEEDBACK_BLACKLIST_POLICY_CHECKCOUNT_THRESHOUD, 3);
    }
    
    public static int getServiceInfoFixedTimeSyncInterval()
    {
    	//discovery.service.client.fixedtime.sync.interval.millis
    	return getIntProperty(Const.SERVICE_CLIENT_FIXEDTIME_SYNC_INTERVAL, 120000);
    }
    
	/**
	 * Overwrites any loaded value, including the ZooKeeper connection string key read by
	 * getZKConnStr.
	 */
	public static void setProperty(String key,String val)
	{
		propMap.setProperty(key, val);
	}
    /**
     * Logs every merged key and value at info level, which includes all environment variables and
     * system properties.
     */
    public static void main(String []args) {
      for (Map.Entry<Object, Object> kv:propMap.entrySet()) {
    	  logger.info(kv.getKey()+":"+kv.getValue());
      }
    }
    
}
