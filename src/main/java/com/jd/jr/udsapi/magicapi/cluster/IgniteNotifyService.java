/*
 * Sends magic-api notifications over Ignite messaging: each MagicNotify is copied into a
 * MagicNotifyDto and sent on the configured topic to the remote listeners.
 */
package com.jd.jr.udsapi.magicapi.cluster;

import org.apache.ignite.Ignite;
import org.springframework.beans.BeanUtils;
import org.ssssssss.magicapi.core.model.MagicNotify;
import org.ssssssss.magicapi.core.service.MagicNotifyService;

public class IgniteNotifyService implements MagicNotifyService {
    private Ignite ignite;
    private String topicName;

    public IgniteNotifyService(Ignite ignite, String topicName) {
        this.ignite = ignite;
        this.topicName = topicName;
    }
    @Override
    public void sendNotify(MagicNotify magicNotify) {
        MagicNotifyDto msg = new MagicNotifyDto();
        // BeanUtils copies only properties whose names match, so fields missing from the DTO are
        // not sent.
        BeanUtils.copyProperties(magicNotify,msg);
        ignite.message().send(topicName, msg);
    }
}
