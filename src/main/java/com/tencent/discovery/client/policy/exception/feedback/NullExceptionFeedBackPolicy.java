/*
 * Pass-through policy. Reports are ignored and every service passes, so filterExceptionedURLs
 * returns the given collection itself and filterExceptionedURL returns its first element.
 */
package com.tencent.discovery.client.policy.exception.feedback;

import com.tencent.discovery.client.beans.ServiceInfo;

import java.util.Collection;

/**
 * 空的异常反馈策略，不做任何的异常处理和黑白名单维护
 */

public class NullExceptionFeedBackPolicy extends BaseExceptionFeedBackPolicy {
    @Override
    public Collection filterExceptionedURLs(Collection<ServiceInfo> services) {
        return services;
    }

    @Override
    public ServiceInfo filterExceptionedURL(Collection<ServiceInfo> services) {
        if (null == services || services.isEmpty()) {
            return null;
        }

        // The loop only fetches the first element. For a collection with no fixed order, such as a
        // HashSet, which element comes first is not fixed.
        for (ServiceInfo aService : services) {
            return aService;
        }
        return null;
    }

    @Override
    public void receiveExceptionReport(String url) {
        //不处理任何反馈
    }
}
