package com.alibaba.dt.onedata3.profiling.udaf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compressed Java serialization of the partial results. GZIP marks its own end, so bytes after the
 * data (Hive's BytesWritable buffer may be longer than its content) are never read.
 */
public class Utils {

  public static byte[] zipSerialize(Object object) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
      out.writeObject(object);
    } catch (IOException e) {
      throw new RuntimeException("serialize failed", e);
    }
    return bytes.toByteArray();
  }

  public static Object zipDeserialize(byte[] bytes) {
    try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new RuntimeException("deserialize failed", e);
    }
  }

}
