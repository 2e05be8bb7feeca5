/*
 * Checked exception that AmbariAPI throws for a key that does not split into exactly two parts.
 */
package com.tencent.discovery.ambari.client.exception;

public class BadArgumentException extends Exception {
    public BadArgumentException(){
    }

    public BadArgumentException(String message){
        super(message);
    }
}
