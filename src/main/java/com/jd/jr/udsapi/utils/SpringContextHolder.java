/*
 * Gives code that cannot be injected access to the Spring context, through a static field set when
 * Spring creates this component.
 */
package com.jd.jr.udsapi.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 静态方式获取 Spring 容器中的 bean
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {
    /**
     * Static, and overwritten by each context that creates this bean.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringContextHolder.context = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Throws NullPointerException if called before Spring has called setApplicationContext.
        return context.getBean(clazz);
    }
}
