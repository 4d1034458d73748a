package com.jd.jr.udsapi.magicapi.cluster;

import java.io.Serializable;

import org.ssssssss.magicapi.core.event.EventAction;

import lombok.Data;

/**
 * Serializable copy of magic-api's MagicNotify, sent between cluster nodes over Ignite.
 */
@Data
public class MagicNotifyDto implements Serializable {
    /**
     * Every field must stay Serializable for Ignite to send this object. EventAction is an enum,
     * so it is serialized by name.
     */
    private static final long serialVersionUID = 1L;

    private String from;
    private String id;
    private EventAction action;
    private String type;
    private String clientId;
    private String content;
}
