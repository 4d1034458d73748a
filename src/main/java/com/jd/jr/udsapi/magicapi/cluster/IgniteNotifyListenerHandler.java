package com.jd.jr.udsapi.magicapi.cluster;

import java.util.UUID;

import org.apache.ignite.Ignite;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.ignite.resources.IgniteInstanceResource;
import org.springframework.beans.BeanUtils;
import org.ssssssss.magicapi.core.model.MagicNotify;
import org.ssssssss.magicapi.core.service.MagicAPIService;

public class IgniteNotifyListenerHandler implements IgniteBiPredicate<UUID, MagicNotifyDto> {
    @IgniteInstanceResource
    private transient Ignite ignite;

    @Override
    public boolean apply(UUID uuid, MagicNotifyDto magicNotifyDto) {
        // The receiving node's MagicAPIService, put into its node-local map once the application is ready.
        MagicAPIService magicAPIService = ignite.cluster().<String, MagicAPIService>nodeLocalMap().get(MagicAPIService.class.getName());
        if (magicAPIService != null) {
            MagicNotify magicNotify = new MagicNotify();
            BeanUtils.copyProperties(magicNotifyDto, magicNotify);
            // The sender is the Ignite instance name, never magic-api's own instance id, so a node also
            // reloads its own change from the database; that is harmless.
            magicAPIService.processNotify(magicNotify);
        }
        // Returning true keeps the listener subscribed for every later message; returning false
        // would unregister it.
        return true;
    }
}
