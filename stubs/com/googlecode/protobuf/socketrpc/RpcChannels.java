// Stand-in for protobuf-socket-rpc (com.googlecode.protobuf.socketrpc): a blocking channel over TCP. Each call
// opens a connection and sends one envelope - 1: service full name, 2: method name, 3: request bytes - then
// closes its output; the server answers one envelope - 1: response bytes, 2: error text - and closes.
package com.googlecode.protobuf.socketrpc;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.net.Socket;

public class RpcChannels {
    public static BlockingRpcChannel newBlockingRpcChannel(final RpcConnectionFactory factory) {
        return new BlockingRpcChannel() {
            @Override
            public Message callBlockingMethod(MethodDescriptor method, RpcController controller, Message request,
                                              Message responsePrototype) throws ServiceException {
                ByteString response = ByteString.EMPTY;
                String error = null;
                try (Socket socket = factory.createConnection()) {
                    CodedOutputStream out = CodedOutputStream.newInstance(socket.getOutputStream());
                    out.writeString(1, method.getService().getFullName());
                    out.writeString(2, method.getName());
                    out.writeBytes(3, request.toByteString());
                    out.flush();
                    socket.shutdownOutput();
                    CodedInputStream in = CodedInputStream.newInstance(socket.getInputStream());
                    for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                        if (tag >>> 3 == 1) {
                            response = in.readBytes();
                        } else if (tag >>> 3 == 2) {
                            error = in.readString();
                        } else {
                            in.skipField(tag);
                        }
                    }
                } catch (IOException e) {
                    error = "I/O error: " + e.getMessage();
                }
                if (error != null) {
                    controller.setFailed(error);
                    throw new ServiceException(error);
                }
                try {
                    return responsePrototype.getParserForType().parseFrom(response);
                } catch (IOException e) {
                    controller.setFailed("bad response: " + e.getMessage());
                    throw new ServiceException(e);
                }
            }
        };
    }
}
