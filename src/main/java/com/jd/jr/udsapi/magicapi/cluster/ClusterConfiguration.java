/*
 * Carries magic-api change notifications across an Ignite cluster. The notify bean sends each
 * notification to a shared topic. Once the application is ready, each node stores its
 * MagicAPIService in its Ignite node-local map and registers a remote listener on that topic,
 * which hands incoming messages to that service.
 */
package com.jd.jr.udsapi.magicapi.cluster;

import org.apache.ignite.Ignite;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.ssssssss.magicapi.core.config.MagicPluginConfiguration;
import org.ssssssss.magicapi.core.model.Plugin;
import org.ssssssss.magicapi.core.service.MagicAPIService;
import org.ssssssss.magicapi.core.service.MagicNotifyService;

@Configuration
public class ClusterConfiguration implements MagicPluginConfiguration, ApplicationListener<ApplicationReadyEvent> {
    /**
     * The sender and the remote listener must use this same name, or notifications go nowhere.
     */
    private static final String TOPIC_NAME = "__UDS_MAGIC_API_NOTIFY_TOPIC__";
    private Ignite ignite;

    public ClusterConfiguration(ObjectProvider<Ignite> igniteObjectProvider) {
        this.ignite = igniteObjectProvider.getIfAvailable();
    }

    @Override
    public Plugin plugin() {
        return new Plugin("Uds-Cluster");
    }

    @Bean
    public MagicNotifyService magicNotifyService() {
        return new IgniteNotifyService(ignite, TOPIC_NAME);
    }

    @Bean
    public MagicSynchronizationService magicSynchronizationService(MagicNotifyService magicNotifyService) {
        // The synchronization service gets the notify bean and this node's Ignite instance name.
        return new MagicSynchronizationService(magicNotifyService, ignite.name());
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
        // Registered only once the application is ready, so remote listening starts after the
        // context is fully built; the listener reaches this node's MagicAPIService through the node-local map.
        ignite.cluster().nodeLocalMap().put(MagicAPIService.class.getName(), applicationReadyEvent.getApplicationContext().getBean(MagicAPIService.class));
        // Registered through ignite.message(), which covers the whole cluster, so each node's
        // handler reads the MagicAPIService from its own node-local map.
        ignite.message().remoteListen(TOPIC_NAME, new IgniteNotifyListenerHandler());
    }
}
