// Stand-in for the route library com.jdjr.haiyi.route (not obtainable): finds the bean of type T by its @Action.
package com.jdjr.haiyi.route;

import java.util.Arrays;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.ClassUtils;

public abstract class AbstractSpringBootFactory<T> implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns the bean whose own class carries an @Action equal to one of the models, or null.
     */
    @SuppressWarnings("unchecked")
    public T getAction(ActionModel... models) {
        Class<?> type = GenericTypeResolver.resolveTypeArgument(ClassUtils.getUserClass(getClass()), AbstractSpringBootFactory.class);
        for (Object bean : applicationContext.getBeansOfType(type).values()) {
            Action action = ClassUtils.getUserClass(AopUtils.getTargetClass(bean)).getDeclaredAnnotation(Action.class);
            if (action != null && Arrays.stream(models).anyMatch(m -> action.keyName().equals(m.getKeyName())
                    && action.keyValue().equals(m.getKeyValue()))) {
                return (T) bean;
            }
        }
        return null;
    }
}
