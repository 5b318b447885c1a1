/*
 * Keeps one shared instance that queues submitted Runnables under its own lock and, when its
 * thread field is null, starts a new thread built from c_2 and this instance.
 */
package com.alipay.apmobilesecuritysdk.g;

import java.util.LinkedList;

public final class b_2
{
  private static b_2 a = new b_2();
  LinkedList<Runnable> c = new LinkedList();
  Thread b = null;

  public static b_2 a()
  {
    return a;
  }

  public final void a(Runnable runnable)
  {
    synchronized (this)
    {
      this.c.add(runnable);
      // Start a worker thread only when none is running
      if (this.b == null)
      {
        this.b = new Thread(new c_2(this));
        this.b.start();
      }
    }
  }
}
