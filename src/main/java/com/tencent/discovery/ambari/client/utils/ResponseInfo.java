/*
 * Holds the URL, status and body text of one HttpConnect call. The tests show that an error status
 * such as 500 still keeps its body, while a refused connection leaves content null.
 */
package com.tencent.discovery.ambari.client.utils;

/**
 * Result of one HttpConnect request. responseCode stays 0 until a response was read.
 */
public class ResponseInfo {
    private String requestUrl;
    private int responseCode;
    private String content;

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
