// Stand-in for protobuf-socket-rpc (com.googlecode.protobuf.socketrpc): the controller of one call; it holds
// the failure text when the call fails. Calls can't be cancelled.
package com.googlecode.protobuf.socketrpc;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

public class SocketRpcController implements RpcController {
    private String reason;

    @Override
    public void reset() {
        reason = null;
    }

    @Override
    public boolean failed() {
        return reason != null;
    }

    @Override
    public String errorText() {
        return reason;
    }

    @Override
    public void startCancel() {
        throw new UnsupportedOperationException("cannot cancel a socket RPC");
    }

    @Override
    public void setFailed(String reason) {
        this.reason = reason;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void notifyOnCancel(RpcCallback<Object> callback) {
        throw new UnsupportedOperationException("cannot cancel a socket RPC");
    }
}
