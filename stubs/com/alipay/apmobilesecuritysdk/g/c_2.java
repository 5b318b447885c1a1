// Stand-in for a piece of the Alipay security SDK (com.alipay.apmobilesecuritysdk.g), under the obfuscated
// name the project's b_2 starts: the worker that runs b_2's queued Runnables in order and clears b_2's
// thread once the queue is empty.
package com.alipay.apmobilesecuritysdk.g;

final class c_2 implements Runnable {
    private final b_2 queue;

    c_2(b_2 queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        while (true) {
            Runnable next;
            synchronized (queue) {
                next = queue.c.poll();
                if (next == null) {
                    queue.b = null;
                    return;
                }
            }
            try {
                next.run();
            } catch (Exception e) {
                // one failing task does not stop the queue
            }
        }
    }
}
