/*
 * Turns business beans into bytes in one of two ways: a tagged binary form built by reflection, or
 * JSON text through JsonUtils. writeMessage and readMessage both number fields through
 * messageFields, so the two sides agree only while the bean's public field names match. Adding or
 * renaming a field shifts the numbers of the fields sorted after it. readMessage keeps its read
 * offset in a one-element array that readVarint advances.
 */
package ctrip.business.handle;

import ctrip.business.CtripBusinessBean;
import ctrip.business.base.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bean to bytes and back. A bean's data are its public instance fields.
 * Protocol buffer form: fields numbered 1.. in the order of their names, String as length
 * delimited UTF-8, int/long/boolean as varint; a null String is left out. Charset form: JSON text
 * in the request's charset.
 */
public class Serialize {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static byte[] writeMessage(CtripBusinessBean bean) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Field> fields = messageFields(bean.getClass());
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			Object value = field.get(bean);
			if (value == null) {
				continue;
			}
			int number = i + 1;
			if (value instanceof String) {
				byte[] bytes = ((String) value).getBytes(UTF8);
				// The key is the field number shifted left three bits plus wire type 2; for
				// example, field 3 gives 3<<3|2 = 26.
				writeVarint(out, number << 3 | 2);
				writeVarint(out, bytes.length);
				out.write(bytes);
			} else {
				writeVarint(out, number << 3);
				// Booleans go out as 0 or 1. An int is widened to long first, so -1 takes ten
				// varint bytes.
				writeVarint(out, value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).longValue());
			}
		}
		return out.toByteArray();
	}

	public static CtripBusinessBean readMessage(byte[] data, Class<?> beanClass) throws Exception {
		CtripBusinessBean bean = (CtripBusinessBean) beanClass.newInstance();
		List<Field> fields = messageFields(beanClass);
		int[] position = {0};
		while (position[0] < data.length) {
			long key = readVarint(data, position);
			int number = (int) (key >>> 3);
			int wireType = (int) (key & 7);
			// A number with no matching field gives null, and its value is still read so that the
			// offset stays in step.
			Field field = number >= 1 && number <= fields.size() ? fields.get(number - 1) : null;
			if (wireType == 0) {
				long value = readVarint(data, position);
				if (field != null) {
					Class<?> type = field.getType();
					if (type == boolean.class) {
						field.setBoolean(bean, value != 0);
					} else if (type == int.class) {
						// The cast keeps the low 32 bits, so a negative int written as a ten-byte
						// varint reads back unchanged.
						field.setInt(bean, (int) value);
					} else {
						field.setLong(bean, value);
					}
				}
			} else if (wireType == 2) {
				int length = (int) readVarint(data, position);
				if (field != null) {
					field.set(bean, new String(data, position[0], length, UTF8));
				}
				position[0] += length;
			} else {
				throw new IllegalArgumentException("wire type " + wireType);
			}
		}
		return bean;
	}

	public static byte[] serialize(CtripBusinessBean bean, String charsetName) throws Exception {
		return JsonUtils.toJson(bean).getBytes(charsetName);
	}

	public static Object deserialize(byte[] data, Class<?> beanClass, String charsetName) throws Exception {
		return JsonUtils.parse(new String(data, charsetName), beanClass);
	}

	private static List<Field> messageFields(Class<?> beanClass) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : beanClass.getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Class<?> type = field.getType();
			// Any other type, boxed numbers included, fails the whole bean rather than being
			// skipped.
			if (type != String.class && type != int.class && type != long.class && type != boolean.class) {
				throw new IllegalArgumentException("unsupported field " + field.getName());
			}
			fields.add(field);
		}
		// Class.getFields returns fields in no set order, so sorting by name is what gives the
		// writer and the reader the same numbering.
		Collections.sort(fields, new Comparator<Field>() {
			@Override
			public int compare(Field f1, Field f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
		return fields;
	}

	private static void writeVarint(ByteArrayOutputStream out, long value) {
		// Seven bits go in each byte, low bits first, with the high bit set on every byte but the
		// last; for example, 300 becomes 0xAC 0x02.
		while ((value & ~0x7FL) != 0) {
			out.write((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.write((int) value);
	}

	private static long readVarint(byte[] data, int[] position) {
		long value = 0;
		// At most ten bytes are read. Data that ends in the middle of a varint throws
		// ArrayIndexOutOfBoundsException.
		for (int shift = 0; shift < 64; shift += 7) {
			byte b = data[position[0]++];
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		throw new IllegalArgumentException("bad varint");
	}
}
