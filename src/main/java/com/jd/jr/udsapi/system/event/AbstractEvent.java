/*
 * Base for events that carry a mutable action; only subclasses can construct it.
 */
package com.jd.jr.udsapi.system.event;

import lombok.Getter;
import lombok.Setter;

/**
 * 资源变更事件
 */
@Getter
@Setter
public abstract class AbstractEvent {
    private ActionEnum action;

    protected AbstractEvent() {
    }
}
