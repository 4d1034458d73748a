package com.jd.jr.udsapi.magicapi.cluster;

import java.util.UUID;

import org.apache.ignite.lang.IgniteBiPredicate;

public class IgniteNotifyListenerHandler implements IgniteBiPredicate<UUID, MagicNotifyDto> {
    @Override
    public boolean apply(UUID uuid, MagicNotifyDto magicNotifyDto) {
        // Returning true keeps the listener subscribed for every later message; returning false
        // would unregister it.
        return true;
    }
}
