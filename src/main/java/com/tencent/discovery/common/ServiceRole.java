/*
 * Roles a service instance can take. Each constant carries its own name as a string, which value()
 * returns; for example, MASTER gives "MASTER".
 */
package com.tencent.discovery.common;

/**
 * 指明服务提供的角色的（HA服务中很重要，一个服务的standby一个服务的master...）
 */

public enum ServiceRole {

    STANDBY("STANDBY"),     //定义standby类型的服务

    PEER("PEER"),           //定义peer类型的服务

    DEFAULT("DEFAULT"),     //对于默认的服务，master和slave不做区分

    MASTER("MASTER");       //定义MASTER类型的服务

    String value;

    private ServiceRole(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

}
