package ctrip.business.comm;

import ctrip.business.BusinessRequestEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Frames requests and reads responses of the socket protocol. All numbers are big-endian, texts
 * are DataOutput UTF.
 * <pre>
 * request:  int length of the rest | long serial number | UTF service code
 *           | byte flags (1 protobuf, 2 encrypted, 4 UTF-8 else GBK)
 *           | UTF clientID, systemCode, version, sourceID, login ticket, language
 *           | int body length | body
 * response: int length of the rest | byte response code (0 ok, 1 server error, 2 repeat)
 *           | int error code | UTF error text | UTF service code | UTF body charset
 *           | int body length | body
 * </pre>
 */
public class ProcoltolHandle {

	public static final int FLAG_PROTOCOL_BUFFER = 1;
	public static final int FLAG_ENCRYPTED = 2;
	public static final int FLAG_UTF8 = 4;

	private static final AtomicLong serialNumberSeed = new AtomicLong(System.currentTimeMillis());

	/**
	 * Frames the serialized body; each call takes a new serial number.
	 */
	public static RequestDataBean buileRequest(byte[] body, BusinessRequestEntity requestEntity) throws IOException {
		CommConfig.ICommConfigSource source = CommConfig.getInstance().getCommConfigSource();
		RequestDataBean requestDataBean = new RequestDataBean();
		requestDataBean.serialNumber = serialNumberSeed.incrementAndGet();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(requestDataBean.serialNumber);
		out.writeUTF(requestEntity.getRequestBean().getRealServiceCode());
		int flags = (requestEntity.isProtocolBuffer() ? FLAG_PROTOCOL_BUFFER : 0)
				| (requestEntity.isNeedEncrypted() ? FLAG_ENCRYPTED : 0)
				| (requestEntity.isUTF8Encoded() ? FLAG_UTF8 : 0);
		out.writeByte(flags);
		out.writeUTF(text(source.getClientID()));
		out.writeUTF(text(source.getSystemCode()));
		out.writeUTF(text(source.getVersion()));
		out.writeUTF(text(source.getSourceID()));
		out.writeUTF(text(source.getLoginTikcet()));
		out.writeUTF(text(source.getLanguage()));
		out.writeInt(body.length);
		out.write(body);
		out.flush();

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream frameOut = new DataOutputStream(frame);
		frameOut.writeInt(bytes.size());
		bytes.writeTo(frameOut);
		frameOut.flush();
		requestDataBean.totelData = frame.toByteArray();
		return requestDataBean;
	}

	/**
	 * Reads a response, the bytes after its length prefix.
	 */
	public static ResponseDataBean buileResponse(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		ResponseDataBean responseDataBean = new ResponseDataBean();
		responseDataBean.responseCode = in.readByte();
		responseDataBean.errorCode = in.readInt();
		responseDataBean.errorInfor = in.readUTF();
		responseDataBean.serviceCode = in.readUTF();
		responseDataBean.charsetName = in.readUTF();
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		responseDataBean.bodyData = body;
		return responseDataBean;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
