/*
 * Contract for client-side failure feedback. Callers report failed URLs, then filter candidate
 * services so the policy can drop the ones it judges to be failing.
 */
package com.tencent.discovery.client.policy.exception.feedback;

import com.tencent.discovery.client.beans.ServiceInfo;

import java.util.Collection;

public interface IExceptionFeedBackPolicy {
    // 在一组服务中过滤出正常服务
    public Collection filterExceptionedURLs(Collection<ServiceInfo> services);

    // 从一组服务中提取一个正常服务
    public ServiceInfo filterExceptionedURL(Collection<ServiceInfo> services);

    //接受客户端的异常反馈信息，客户端再请求其他service失败的情况下，调用该方法反馈一下异常信息，这样client会根据自己的策略来做出一些反应
    public void receiveExceptionReport(String url);
}
