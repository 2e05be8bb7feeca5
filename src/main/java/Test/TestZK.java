/*
 * Standalone console experiments with service discovery types and a few JDK collections, each
 * printing its outcome to standard output. Only main runs on launch: it fills a TreeSet of
 * ServiceInfo ordered by the ServiceCache comparator and prints how many entries it kept. The
 * constructor, when called, starts a background thread that reads the shared attr field once a
 * second.
 */
package Test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tencent.discovery.client.ServiceCache;
import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.common.ServiceRole;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class TestZK {
    public static void testThrowException() throws Exception {
        // 1/0 throws ArithmeticException, which is printed as reached and then rethrown unchanged
        // to the caller.
        try {
            int i = 1/0;
        } catch (Exception e) {
            System.out.println("Exception inner!");
            throw e;
        }
    }

    public void test() {
        System.out.println("mmmmmmmmm");
    }

    public static void TestMap() {
        Map<String, String> map = new HashMap<>();
        map.put("asdfghj", null);
        // Removing the only key empties the map, so get("a") prints null and the loop below prints
        // nothing.
        map.remove("asdfghj");
        System.out.println(map.get("a"));
        for (Map.Entry<String, String> entry: map.entrySet()) {
            System.out.println(entry.getValue());
        }
    }

    public static void testEnum() {
        System.out.println(ServiceRole.PEER == ServiceRole.PEER);
    }

    public static void testURLParse() throws Exception {
        System.out.println("testURLparse");
    }

    public static void testTreeSet() {
        TreeSet<Long> list = new TreeSet<Long>();
        list.add(new Long(123456));
        list.add(new Long(113456));
        list.add(new Long(143456));
        list.add(new Long(133456));
        // A TreeSet iterates in ascending natural order, so this prints 113456, 123456, 133456,
        // 143456 whatever the insertion order was.
        for (Long l: list) {
            System.out.println(l);
        }
    }

    public TestZK() {
        // Field initializers run before this body, so the thread starts with attr already set. The
        // loop has no exit, and an interrupt is only printed before the loop carries on.
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    System.out.println(attr.getIp());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public ServiceInfo attr = new ServiceInfo();
    public static void main(String args[]) throws JsonProcessingException {
        // TreeSet.add skips an entry the comparator rates equal to one already present, so the
        // printed size depends on how that comparator orders these three.
        TreeSet<ServiceInfo> set = new TreeSet<ServiceInfo>(ServiceCache.getServiceInfoComparator());
        ServiceInfo s1 = new ServiceInfo();
        ServiceInfo s2 = new ServiceInfo();
        ServiceInfo s3 = new ServiceInfo();
        s1.setServiceRole(ServiceRole.DEFAULT);
        s2.setServiceRole(ServiceRole.DEFAULT);
        s3.setServiceRole(ServiceRole.PEER);
        s1.setIp("localhost");
        s2.setIp("localhost");
        s1.setPort(123);
        s2.setPort(234);
        set.add(s1);
        set.add(s2);
        set.add(s3);

        System.out.println(set.size());
    }
}
