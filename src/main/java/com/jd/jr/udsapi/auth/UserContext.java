package com.jd.jr.udsapi.auth;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the sign-in service (not part of this project): holds the user of the current
 * thread, set by the caller through setCurrentUser.
 */
public final class UserContext {
    /**
     * The value lives only on the thread that set it. Pooled threads keep it until it is set to
     * null again.
     */
    private static final ThreadLocal<CurrentUser> CURRENT_USER = new ThreadLocal<>();

    private UserContext() {
    }

    public static CurrentUser getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static void setCurrentUser(CurrentUser user) {
        CURRENT_USER.set(user);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CurrentUser {
        private String username;
    }
}
