// Stand-in for the flow limiter library com.bocloud.limiter (not obtainable): marks a method guarded by a Sentinel resource.
package com.bocloud.limiter.api.dto.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LimiterResource {

    /** SpEL over the method's parameters (by name) giving the resource name. */
    String value();

    /** Method of the same bean called with the same arguments plus the BlockException when blocked. */
    String blockHandler();
}
