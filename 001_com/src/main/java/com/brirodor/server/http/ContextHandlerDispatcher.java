/*
 * Routes each request to one of several context handlers, chosen by path match on the target, and
 * lets handlers be added and removed while the server runs. Context paths are kept in a path map
 * alongside the handler collection, and both change under this object's lock. handle reads the map
 * under the same lock but calls the matched handler outside it. A handler added after start is
 * started at once.
 */
package com.brirodor.server.http;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.PathMap;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;

class ContextHandlerDispatcher extends HandlerCollection {
    private static final Logger LOG = Logger.getLogger(ContextHandlerDispatcher.class);

    private final String mName;
    private final PathMap<ContextHandler> mPathMap;

    ContextHandlerDispatcher(final String name) {
        // Passing true lets the collection be changed while the server runs, which addHandler and
        // removeHandler rely on.
        super(true);
        mName = name;
        mPathMap = new PathMap<ContextHandler>(true);
    }

    @Override
    public void handle(
            final String target,
            final Request baseRequest,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws IOException, ServletException {
        String t = normalizeContextPath(target);
        final int l = t.length();
        // Drops one trailing slash except on the root, so "/app/" is matched as "/app" while "/"
        // stays "/"; the matched handler still receives the original target.
        if (l > 1 && t.charAt(l - 1) == '/') {
            t = t.substring(0, l - 1);
        }
        final ContextHandler handler;
        synchronized (this) {
            handler = mPathMap.match(t);
        }
        if (handler != null) {
            handler.handle(target, baseRequest, request, response);
        } else {
            // With no match the request is only logged; it is not marked handled here.
            LOG.log(LogCode.SRV_1723, mName, baseRequest.getRemoteAddr(), "invalid target: " + target);
        }
    }

    synchronized void addHandler(final String contextPath, final ContextHandler handler)
            throws DuplicateContextPathException, Exception {
        final String cp = normalizeContextPath(contextPath);
        final ContextHandler h = mPathMap.get(cp);
        // A second registration for the same normalized path fails, and the exception names the
        // handler already registered there.
        if (h != null) {
            throw new DuplicateContextPathException(h.getDisplayName());
        }
        mPathMap.put(cp, handler);
        addHandler(handler);
        // Handlers present at start are started with the collection, so ones added later must be
        // started here.
        if (isStarted()) {
            handler.start();
        }
    }

    synchronized void removeHandler(final String contextPath) {
        removeHandler(mPathMap.remove(normalizeContextPath(contextPath)));
    }

    synchronized int size() {
        return mPathMap.size();
    }

    /**
     * Null maps to the root "/" and a missing leading slash is added, e.g. "app" becomes "/app";
     * lookup, registration and removal all use this, so they agree on keys.
     */
    private String normalizeContextPath(final String contextPath) {
        if (contextPath == null)
            return "/";
        else if (contextPath.startsWith("/"))
            return contextPath;
        else
            return "/" + contextPath;
    }
}
