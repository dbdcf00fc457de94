package com.velledex.proxyserver;

import com.velledex.channelserver.ChannelHandlerFactory;
import com.velledex.web.http.HttpRequest;

/**
 * A factory that creates handlers based on the HTTP request and provides a
 * recycling service for the handlers.
 */
public interface RequestHandlerFactory extends ChannelHandlerFactory {

    /**
     * Asks for a handler based on the given HTTP request.
     * 
     * @param httpRequest
     *            The HTTP request.
     * @return The handler for the request.
     */
    RequestHandler getHandler(final HttpRequest httpRequest);

    /**
     * Handler calls to get recycled.
     * 
     * @param requestHandler
     *            The handler approved for recycling.
     */
    void recycle(final RequestHandler requestHandler);
}
