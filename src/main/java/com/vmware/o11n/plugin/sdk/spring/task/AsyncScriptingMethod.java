package com.vmware.o11n.plugin.sdk.spring.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicating that a method has to be called asynchronously by the client.
 * 
 * This allows to consume commands on different threads than the client thread. The result is then delivered back or
 * pushed asynchronously to the client.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AsyncScriptingMethod {

}
