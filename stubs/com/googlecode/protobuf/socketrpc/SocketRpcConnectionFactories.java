// Stand-in for protobuf-socket-rpc (com.googlecode.protobuf.socketrpc): connection factories. "Undelimited"
// means each call's request is ended by closing the socket's output, and its response by the server closing.
package com.googlecode.protobuf.socketrpc;

import java.io.IOException;
import java.net.Socket;

public class SocketRpcConnectionFactories {
    public static RpcConnectionFactory createUndelimitedRpcConnectionFactory(final String host, final int port) {
        return new RpcConnectionFactory() {
            @Override
            public Socket createConnection() throws IOException {
                return new Socket(host, port);
            }
        };
    }
}
