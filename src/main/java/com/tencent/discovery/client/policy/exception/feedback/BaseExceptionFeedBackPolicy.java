/*
 * Shared base for the feedback policies. It supplies getIPPort, which turns a reported URL into
 * the host:port key that subclasses use to track failing providers.
 */
package com.tencent.discovery.client.policy.exception.feedback;

import com.tencent.discovery.client.policy.sync.BaseSyncPolicy;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Function: app层再请求其他service失败的情况下，调用该方法反馈一下异常信息，这样client  会根据自己的策略来做出一些反应
 */
 public abstract class BaseExceptionFeedBackPolicy implements IExceptionFeedBackPolicy {
    private static Logger logger = LoggerFactory.getLogger(BaseSyncPolicy.class);

    protected String getIPPort(String url) {
        try {
            // URI, unlike URL, takes every scheme that a provider registers (thrift, tcp, ...)
            URI aURI = new URI(url);
            if (null == aURI.getHost()) {
                throw new URISyntaxException(url, "no host");
            }
            return aURI.getHost() + ":" + aURI.getPort();
        } catch (URISyntaxException | NullPointerException e) {
            logger.error("bad url supplied to exception feed back policy,url:" + url, e);
        }
        // Reached for a null, unparsable or host-less URL, so callers get null in those cases.
        return null;
    }
}
