/*
 * Filters each request by the client's remote host before it reaches the wrapped handler. When an
 * AccessControl is set and rejects the host, the request is logged, answered with 403 and marked
 * handled, so the delegate never sees it; otherwise the request passes to the delegate unchanged.
 */
package com.brirodor.server.http;

import com.elsatra.accessControl.AccessControl;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

class AccessControlHandler extends HandlerWrapper {
    private static final Logger LOG = Logger.getLogger(AccessControlHandler.class);

    private final String mName;
    private final AccessControl mAccessControl;

    AccessControlHandler(
            final String name,
            final AccessControl accessControl,
            final Handler delegate) {
        mName = name;
        mAccessControl = accessControl;
        setHandler(delegate);
    }

    @Override
    public void handle(
            final String target,
            final Request baseRequest,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws IOException, ServletException {
        // A null AccessControl turns filtering off, so every request is forwarded.
        if (mAccessControl != null) {
            final String ip = request.getRemoteHost();
            if (!mAccessControl.check(ip)) {
                LOG.log(LogCode.SRV_1721, mName, ip);
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                // Marking the request handled tells Jetty it has already been answered, so it is
                // not treated as unhandled after the 403 is sent.
                baseRequest.setHandled(true);
                return;
            }
        }
        super.handle(target, baseRequest, request, response);
    }
}
