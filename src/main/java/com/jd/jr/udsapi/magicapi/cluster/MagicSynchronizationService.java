/*
 * Forwards magic-api resource change events from this node to the cluster, turning each one into a
 * MagicNotify tagged with this node's instance id. The group and file listeners send only create,
 * save, move and delete actions, while the clear listener sends with no id. A listener condition
 * filters out events whose source is the notify marker, so changes received from other nodes are
 * not echoed back. Each listener runs after its surrounding transaction commits, or at once when
 * there is none.
 */
package com.jd.jr.udsapi.magicapi.cluster;

import org.springframework.transaction.event.TransactionalEventListener;
import org.ssssssss.magicapi.core.config.Constants;
import org.ssssssss.magicapi.core.event.EventAction;
import org.ssssssss.magicapi.core.event.FileEvent;
import org.ssssssss.magicapi.core.event.GroupEvent;
import org.ssssssss.magicapi.core.event.MagicEvent;
import org.ssssssss.magicapi.core.model.MagicNotify;
import org.ssssssss.magicapi.core.service.MagicNotifyService;

/**
 * Tells the other cluster nodes about magic-api resource changes made on this node. Changes that
 * arrived as notifications (source "notify") are not sent again. A change made in a transaction is
 * sent once it commits, so that the other nodes read it from the database.
 */
public class MagicSynchronizationService {
    private final MagicNotifyService magicNotifyService;
    /**
     * Passed as the first argument of every MagicNotify, identifying this node as the sender.
     */
    private final String instanceId;

    public MagicSynchronizationService(MagicNotifyService magicNotifyService, String instanceId) {
        this.magicNotifyService = magicNotifyService;
        this.instanceId = instanceId;
    }

    @TransactionalEventListener(fallbackExecution = true, condition = "#event.source != T(org.ssssssss.magicapi.core.config.Constants).EVENT_SOURCE_NOTIFY")
    public void onFolderEvent(GroupEvent event) {
        if (isChange(event.getAction())) {
            // Sends the event's own type, so group events of different kinds keep their kind.
            send(event.getGroup().getId(), event.getAction(), event.getType());
        }
    }

    @TransactionalEventListener(fallbackExecution = true, condition = "#event.source != T(org.ssssssss.magicapi.core.config.Constants).EVENT_SOURCE_NOTIFY")
    public void onFileEvent(FileEvent event) {
        if (isChange(event.getAction())) {
            // File events always go out with the file type constant, whatever the event itself
            // reports.
            send(event.getEntity().getId(), event.getAction(), Constants.EVENT_TYPE_FILE);
        }
    }

    @TransactionalEventListener(fallbackExecution = true, condition = "#event.source != T(org.ssssssss.magicapi.core.config.Constants).EVENT_SOURCE_NOTIFY"
            + " && #event.action == T(org.ssssssss.magicapi.core.event.EventAction).CLEAR")
    public void onClearEvent(MagicEvent event) {
        // A clear applies to a whole type, so no resource id is sent.
        send(null, event.getAction(), event.getType());
    }

    private boolean isChange(EventAction action) {
        return action == EventAction.CREATE || action == EventAction.SAVE
                || action == EventAction.MOVE || action == EventAction.DELETE;
    }

    private void send(String id, EventAction action, String type) {
        magicNotifyService.sendNotify(new MagicNotify(instanceId, id, action, type));
    }
}
