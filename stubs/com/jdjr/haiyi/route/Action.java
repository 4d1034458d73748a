// Stand-in for the route library com.jdjr.haiyi.route (not obtainable): marks a bean with its routing key.
package com.jdjr.haiyi.route;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Action {

    String keyName();

    String keyValue();
}
