package com.jd.jr.udsapi.auth;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Part of the sign-in stand-in (see UserContext): signs each HTTP request in as the user that the
 * setting auth.user names, and clears that user when the request ends. A thread whose caller set a
 * user keeps that user.
 */
@Component
public class UserContextFilter extends OncePerRequestFilter {
    /**
     * This setting is required, so startup fails if auth.user is missing.
     */
    @Value("${auth.user}")
    private String username;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // An existing user is left in place and is not cleared here. Whoever set it must also
        // clear it.
        if (UserContext.getCurrentUser() != null) {
            chain.doFilter(request, response);
            return;
        }
        UserContext.setCurrentUser(new UserContext.CurrentUser(username));
        try {
            chain.doFilter(request, response);
        } finally {
            UserContext.setCurrentUser(null);
        }
    }
}
