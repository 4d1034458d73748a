/*
 * Implements EventPublish by passing each event to the Spring ApplicationContext, which Spring
 * injects through ApplicationContextAware. By default the context delivers the event synchronously
 * to matching listeners.
 */
package com.jd.jr.udsapi.system.event;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultEventPublisherImpl implements EventPublish, ApplicationContextAware {
    private ApplicationContext context;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @Override
    public void publishEvent(AbstractEvent event) {
        this.context.publishEvent(event);
    }
}
