/*
 * Adapts a component that takes no input to the process contract. Starting the process starts the
 * component, and each process call issues one request with a null input. Component failures
 * surface as ProcessException carrying only the original message, and interrupted component errors
 * as InterruptedException.
 */
package com.brirodor.server.service.component.process;

import com.brirodor.server.process.ProcessException;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;

public abstract class AbstractComponentProcess<R> extends AbstractComponent<Void, R>
                                                  implements com.brirodor.server.process.Process {

    protected AbstractComponentProcess(Configuration configuration) {
        super(configuration);
    }

    protected AbstractComponentProcess(Configuration configuration, Component<R, ?, ?> listener) {
        super(configuration, listener);
    }

    @Override
    public void startProcess() throws ProcessException, InterruptedException {
        try {
            start();
        }
        catch (ComponentException e) {
            // Only the message is kept; the original exception is not attached as a cause.
            throw new ProcessException(e.getMessage());
        }
    }

    @Override
    public void process() throws ProcessException, InterruptedException {
        try {
            // The input type is Void, so null is the only value to pass.
            request(null);
        }
        catch (InterruptedComponentException e) {
            // Rethrown as a plain InterruptedException so callers handle it as an ordinary thread
            // interruption.
            throw new InterruptedException();
        }
        catch (ComponentException e) {
            throw new ProcessException(e.getMessage());
        }
    }
}
