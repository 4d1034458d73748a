package com.jd.jr.udsapi.system.event;

/**
 * @description: 发布事件
 **/
public interface EventPublish {
    /**
     * Description: <br>
     * 发布事件
     *
     * @param event a {@link AbstractEvent} object.
     */
    void publishEvent(AbstractEvent event);
}
