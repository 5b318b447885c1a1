/*
 * Appends log lines to a file whose directory, file name and line prefix are set by the
 * three-string a method. The String and Throwable overloads each wrap their text in a one-item
 * list and hand it to the private list writer, which builds one line and writes it. Every method
 * locks on the class, so a change of settings cannot interleave with a write, and the nested
 * locking is reentrant.
 */
package com.alipay.b.a.a.e;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alipay.b.a.a.a.a_2;

public final class d_2
{
  private static String a = "";
  private static String b = "";
  private static String c = "";

  private static void a(List<String> lines)
  {
    synchronized (d_2.class)
    {
      // When a_2.a reports true for either the file name or the prefix, the method returns and
      // nothing is written.
      if ((a_2.a(b)) || (a_2.a(c)))
        return;
      StringBuffer buffer = new StringBuffer();
      buffer.append(c);
      Iterator<String> iterator = lines.iterator();
      while (iterator.hasNext())
      {
        // Each entry follows a comma and a space, so prefix "P" with the list ["x"] becomes "P, x"
        // and then a newline.
        buffer.append(", " + iterator.next());
      }
      buffer.append("\n");
      try
      {
        // Missing directories and the file are created first, so the first write after
        // configuration succeeds.
        File dir = new File(a);
        if (!dir.exists())
          dir.mkdirs();
        File file = new File(a, b);
        if (!file.exists())
          file.createNewFile();
        FileWriter writer;
        // Append while the file stays within 50 KB, otherwise start it over
        if (file.length() + buffer.length() <= 51200L)
          writer = new FileWriter(file, true);
        else
          writer = new FileWriter(file);
        try
        {
          writer.write(buffer.toString());
          writer.flush();
        }
        finally
        {
          writer.close();
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  public static void a(String line)
  {
    synchronized (d_2.class)
    {
      ArrayList<String> lines = new ArrayList<String>();
      lines.add(line);
      a(lines);
    }
  }

  public static void a(Throwable throwable)
  {
    synchronized (d_2.class)
    {
      ArrayList<String> lines = new ArrayList<String>();
      String trace;
      // A null throwable becomes an empty entry, so the written line is just the prefix followed
      // by ", ".
      if (throwable != null)
      {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        trace = stringWriter.toString();
      }
      else
      {
        trace = "";
      }
      lines.add(trace);
      a(lines);
    }
  }

  public static void a(String dir, String fileName, String prefix)
  {
    synchronized (d_2.class)
    {
      a = dir;
      b = fileName;
      c = prefix;
    }
  }
}
