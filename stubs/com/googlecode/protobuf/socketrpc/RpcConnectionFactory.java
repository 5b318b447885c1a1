// Stand-in for protobuf-socket-rpc (com.googlecode.protobuf.socketrpc): opens the socket of one RPC call.
package com.googlecode.protobuf.socketrpc;

import java.io.IOException;
import java.net.Socket;

public interface RpcConnectionFactory {
    Socket createConnection() throws IOException;
}
