/*
 * Checked exception for failed or rejected remote API calls and for replies that cannot be read.
 */
package com.tencent.discovery.ambari.client.exception;

public class RemoteAPIException extends Exception {
    public RemoteAPIException(){
    }

    public RemoteAPIException(String message){
        super(message);
    }
}
