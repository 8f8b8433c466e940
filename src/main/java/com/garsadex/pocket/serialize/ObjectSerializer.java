/*
 * Converts any object to bytes and back with standard Java serialization. serialize throws
 * NotSerializableException, a kind of IOException, when anything in the object graph is not
 * Serializable. deserialize turns null or empty input into null, so a missing column and an empty
 * one read back the same way.
 */
package com.garsadex.pocket.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java 序列化：对象与字节之间的转换（存入数据库的 BLOB 列）。
 */
public class ObjectSerializer {

	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		// Closing flushes the block data the stream still buffers; reading the array before this
		// could return incomplete bytes.
		out.close();
		return bytes.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		if (data == null || data.length == 0) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
