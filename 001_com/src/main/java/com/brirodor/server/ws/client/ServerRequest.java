/*
 * Declares the JAX-WS client view of the ServerRequest service, which takes and returns arrays of
 * Variable. The single WSDL operation named request is offered three ways: a blocking call that
 * can throw WsException, a polling Response variant and an AsyncHandler callback variant. Both
 * async variants set operationName so they bind to the same operation. requestOnly is a separate
 * one-way operation, so it returns nothing and no fault reaches the caller.
 */
package com.brirodor.server.ws.client;

import com.brirodor.server.ws.Variable;
import com.brirodor.server.ws.WsException;

import java.util.concurrent.Future;

import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.AsyncHandler;
import javax.xml.ws.Response;

/**
 * RPC style sends each Variable[] as a named message part (arg0 or return) rather than as a
 * wrapped document element.
 */
@WebService(name = "ServerRequest", targetNamespace = "http://service.server.brirodor.com/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface ServerRequest {


    /**
     * 
     * @param arg0
     * @return
     *     returns com.brirodor.server.ws.Variable[]
     * @throws WsException
     */
    @WebMethod
    @WebResult(partName = "return")
    public Variable[] request(
        @WebParam(name = "arg0", partName = "arg0")
        Variable[] arg0)
        throws WsException
    ;

    /**
     * 
     * @param arg0
     * @return
     *     returns javax.xml.ws.Response<com.brirodor.server.ws.Variable[]>
     */
    @WebMethod(operationName = "request")
    public Response<Variable[]> requestAsync(
        @WebParam(name = "arg0", partName = "arg0")
        Variable[] arg0);

    /**
     * 
     * @param asyncHandler
     * @param arg0
     * @return
     *     returns java.util.concurrent.Future<?>
     */
    @WebMethod(operationName = "request")
    public Future<?> requestAsync(
        @WebParam(name = "arg0", partName = "arg0")
        Variable[] arg0,
        @WebParam(name = "asyncHandler", partName = "asyncHandler")
        AsyncHandler<Variable[]> asyncHandler);

    /**
     * 
     * @param arg0
     */
    @WebMethod
    @Oneway
    public void requestOnly(
        @WebParam(name = "arg0", partName = "arg0")
        Variable[] arg0);

}
