/*
 * Keeps, in static maps shared by the whole JVM, the discovered nodes of each service key, which
 * CommonUtils.genKey builds from cluster, service name, component and protocol. updateCaches swaps
 * in a key's full node set, while cacheService, renewService and unCacheService add or remove
 * single nodes. When a full update empties a key that had nodes, the old nodes are kept in a
 * second map as a fallback. Reads copy a key's set, and the select methods sort copies with one
 * comparator, so role filtering and the choice of a single node follow a fixed order.
 */
package com.tencent.discovery.client;

import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.client.utils.CommonUtils;
import com.tencent.discovery.common.ServiceRole;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 存储服务与服务节点信息数据的Cache
 *
 */
public class ServiceCache {
    /**
     * Maps each key to a synchronized set that updateCaches and cacheService reuse in place, so a
     * set fetched from here may change after it is obtained.
     */
    private static Map<String, Set<ServiceInfo>> cache = new ConcurrentHashMap<String, Set<ServiceInfo>>();
    /**
     * Holds the last non-empty node set of a key whose update arrived null or empty; only
     * updateCaches writes it, and it is read back only through getFromnastyCache.
     */
    private static Map<String, Set<ServiceInfo>> nastyCache = new ConcurrentHashMap<String, Set<ServiceInfo>>();
    /**
     * Holds keys already fetched from the registry: updateCaches adds a key on any non-null update
     * and removes it when given null, which sends the next ServiceClient lookup back to the
     * registry.
     */
    public static Set<String> requestedKeys = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Returns the live map itself, so callers both see and can change the cache contents.
     */
    public static Map<String, Set<ServiceInfo>> getAllCaches() {
        return cache;
    }

    /**
     * Never returns null: an unknown key yields a fresh empty set, while a known key yields the
     * stored set itself.
     */
    public static Set<ServiceInfo> getFromnastyCache(String key) {
        Set<ServiceInfo> ret = nastyCache.get(key);
        if (ret == null) {
            ret = new HashSet<ServiceInfo>();
        }
        return ret;
    }

    /**
     * Synchronized on the class, the same lock cacheService takes when it creates a key's set, so
     * the two never both create a set for one key.
     */
    public static synchronized void updateCaches(String key, Set<ServiceInfo> services) {

        // Example: a key holding nodes A and B that is updated with an empty set copies A and B
        // into nastyCache before the main set is cleared below; a null or empty update to a key
        // with no nodes leaves nastyCache untouched.
        if ((null == services || services.isEmpty()) && null != cache.get(key)
                && cache.get(key).size() > 0) {//数据清零了，而原数据不为空

            Set<ServiceInfo> nastyServices = nastyCache.get(key);
            if (null == nastyServices) {
                nastyServices = new HashSet<ServiceInfo>();
                nastyCache.put(key, nastyServices);
            }

            if (null != cache.get(key)) {
                nastyServices.clear();
                nastyServices.addAll(cache.get(key));
            }
        }


        // Null drops the key entirely, while an empty set keeps the key cached as empty and still
        // marked requested.
        if (null == services) {
            requestedKeys.remove(key);
            cache.remove(key);
            return;
        }
        // An existing set is cleared and refilled rather than replaced, so holders of the old
        // reference see the new contents.
        Set<ServiceInfo> cacheServices = cache.get(key);
        if (null == cacheServices) {
            cacheServices = Collections.synchronizedSet(new HashSet<ServiceInfo>());
        } else {
            cacheServices.clear();
        }

        cacheServices.addAll(services);

        cache.put(key, cacheServices);

        requestedKeys.add(key);
    }

    /**
     * Lowercases the name parts and the protocol before building the key, so mixed-case arguments
     * land in one entry; the protocol is lowercased on the passed ServiceInfo itself.
     */
    public static void cacheService(String cluster, String serviceName, String component, ServiceInfo serviceInfo) {
        if (null != cluster) {
            cluster = cluster.toLowerCase();
        }
        if (null != serviceName) {
            serviceName = serviceName.toLowerCase();
        }
        if (null != component) {
            component = component.toLowerCase();
        }

        // A null node is dropped only after the arguments have been lowercased, and no key is
        // created for it.
        if (null == serviceInfo) {
            return;
        }

        if (serviceInfo.getProtocol() != null) {
            serviceInfo.setProtocol(serviceInfo.getProtocol().toLowerCase());
        }

        String key = CommonUtils.genKey(cluster, serviceName, component, serviceInfo.getProtocol());

        Set<ServiceInfo> services = cache.get(key);
        // Double-checked creation: the map lookup runs without a lock, and the recheck under the
        // class lock stops two threads from each putting a new set for the same key, which would
        // lose one thread's node.
        if (null == services) {
            synchronized (ServiceCache.class) {
                if (null == cache.get(key)) {
                    services = Collections.synchronizedSet(new HashSet<ServiceInfo>());
                    cache.put(key, services);
                } else {
                    services = cache.get(key);
                }
            }

        }
        // The synchronized set keeps this add consistent with concurrent adds and removes; adding
        // a node equal to a stored one leaves the stored instance in place, as HashSet.add does.
        services.add(serviceInfo);
    }

    public static void unCacheService(String cluster, String serviceName, String component, ServiceInfo serviceInfo) {
        // Lowercased as in cacheService, so the same arguments find the key and the stored node.
        if (serviceInfo.getProtocol() != null) {
            serviceInfo.setProtocol(serviceInfo.getProtocol().toLowerCase());
        }
        String key = CommonUtils.genKey(cluster, serviceName, component, serviceInfo.getProtocol()).toLowerCase();
        Set<ServiceInfo> services = cache.get(key);
        if (null == services) {
            return;
        }
        // Removal matches by ServiceInfo equality, so the passed node only needs to equal the
        // stored one.
        services.remove(serviceInfo);
    }

    /**
     * Delegates to cacheService, so renewing a node that is not yet known simply adds it.
     */
    public static void renewService(String cluster, String serviceName, String component, ServiceInfo serviceInfo) {
        cacheService(cluster, serviceName, component, serviceInfo);
    }

    /**
     * Never returns null, and the result is a private copy, so callers may change it without
     * touching the cache.
     */
    public static Set<ServiceInfo> getServicesFromcache(String cluster, String serviceName, String component, String protocol) {
        Set<ServiceInfo> ret = new HashSet<ServiceInfo>();
        Set<ServiceInfo> services = cache.get(CommonUtils.genKey(cluster, serviceName, component, protocol).toLowerCase());
        if (null == services) {
            return ret;
        }
        // A synchronized set is copied under its own lock, so a concurrent add or remove waits.
        synchronized (services) {
            ret.addAll(services);
        }
        return ret;
    }

    /**
     * Copies the key's nodes, then keeps those whose role equals role, or all of them when role is
     * null.
     */
    public static Set<ServiceInfo> getServicesFromcache(String cluster, String serviceName, String component, String protocol, ServiceRole role) {

        Set<ServiceInfo> services = getServicesFromcache(cluster, serviceName, component, protocol);
        return selectMultiService(services, role);
    }

    public static ServiceInfo selectSingleService(String cluster, String serviceName, String component, String protocol, ServiceRole role) {
        Set<ServiceInfo> services = getServicesFromcache(cluster, serviceName, component, protocol);
        if (null != services && !services.isEmpty()) {
            return selectSingleService(services, role);
        }
        return null;
    }

    public static ServiceInfo selectSingleService(Set<ServiceInfo> services, ServiceRole role) {
        // Nodes that compare equal, meaning the same role, ip and port, collapse into one here.
        TreeSet<ServiceInfo> set = new TreeSet<ServiceInfo>(getServiceInfoComparator());
        set.addAll(services);

        for (ServiceInfo info : set) {
            if (role != null && info.getServiceRole() != role) {
                continue;
            }
            return info;
        }
        return null;
    }

    /**
     * The TreeSet removes duplicates by role, ip and port, but the result is a HashSet, so the
     * sorted order is not kept.
     */
    public static Set<ServiceInfo> selectMultiService(Set<ServiceInfo> services, ServiceRole role) {
        Set<ServiceInfo> ret = new HashSet<ServiceInfo>();
        TreeSet<ServiceInfo> set = new TreeSet<ServiceInfo>(getServiceInfoComparator());
        set.addAll(services);

        for (ServiceInfo info : set) {
            if (role != null && info.getServiceRole() != role) {
                continue;
            }
            ret.add(info);
        }

        return ret;
    }

    /**
     * Ignores role and returns the first node in comparator order, or null when the key has no
     * nodes.
     */
    public static ServiceInfo selectSingleService(String cluster, String serviceName, String component, String protocol) {
        Set<ServiceInfo> services = getServicesFromcache(cluster, serviceName, component, protocol);
        if (null != services && !services.isEmpty()) {
            TreeSet<ServiceInfo> set = new TreeSet<ServiceInfo>(getServiceInfoComparator());
            set.addAll(services);
            for (ServiceInfo info : set) {
                return info;
            }

            return null;
        }
        return null;
    }

    public static Comparator<ServiceInfo> getServiceInfoComparator() {
        return new Comparator<ServiceInfo>() {

            @Override
            public int compare(ServiceInfo serviceInfo, ServiceInfo other) {
                // Subtracting in this order reverses the ordinal order: for roles with ordinals 2
                // and 0 it gives 0 - 2 = -2, which puts the ordinal-2 node first.
                if (other.getServiceRole().ordinal() - serviceInfo.getServiceRole().ordinal() != 0) {
                    return other.getServiceRole().ordinal() - serviceInfo.getServiceRole().ordinal();//ordinal 大的角色排在前面
                }
                // Ip and port are compared as one string, not as numbers, so port 8080 sorts
                // before port 81 on the same ip.
                return (serviceInfo.getIp() + "|" + serviceInfo.getPort()).compareTo(other.getIp() + "|" + other.getPort());
            }
        };
    }

}
