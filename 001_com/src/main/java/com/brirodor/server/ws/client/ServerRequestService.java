/*
 * A service factory that reads the WSDL from a URL supplied by the caller and hands out
 * ServerRequest proxies.
 */
package com.brirodor.server.ws.client;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

@WebServiceClient(name = "ServerRequestService", targetNamespace = "http://service.server.brirodor.com/")
public class ServerRequestService
    extends Service
{

    public ServerRequestService(final URL wsdlUrl) 
    {
        // This QName must match the service name in that WSDL, or JAX-WS fails at construction.
        super(wsdlUrl, new QName("http://service.server.brirodor.com/", "ServerRequestService"));
    }

    @WebEndpoint(name = "ServerRequestPort")
    public ServerRequest getServerRequestPort() 
    {
        // Asks the JAX-WS runtime for a proxy bound to the ServerRequestPort port.
        return super.getPort(new QName("http://service.server.brirodor.com/", "ServerRequestPort"), ServerRequest.class);
    }
}
