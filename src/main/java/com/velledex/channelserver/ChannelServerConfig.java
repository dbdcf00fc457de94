package com.velledex.channelserver;

/**
 * Settings of a {@link ChannelServer}: the address and port its acceptor listens on, the factory that
 * makes a handler for each accepted socket, and the number of worker threads.
 */
public class ChannelServerConfig {
    private final String address;
    private final int port;
    private final ChannelHandlerFactory handlerFactory;
    private final int workerCount;

    public ChannelServerConfig(String address, int port, ChannelHandlerFactory handlerFactory, int workerCount) {
        this.address = address;
        this.port = port;
        this.handlerFactory = handlerFactory;
        this.workerCount = workerCount;
    }

    public String getAddress() {return address;}

    public int getPort() {return port;}

    public ChannelHandlerFactory getHandlerFactory() {return handlerFactory;}

    public int getWorkerCount() {return workerCount;}
}
