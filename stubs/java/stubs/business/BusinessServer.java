package stubs.business;

import ctrip.business.CtripBusinessBean;
import ctrip.business.ServerExceptionDefine;
import ctrip.business.comm.ProcoltolHandle;
import ctrip.business.handle.Serialize;
import ctrip.business.model.ClientIDRequest;
import ctrip.business.model.ClientIDResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the business socket server, which can't be had here. It speaks the client's framing
 * (ctrip.business.comm.ProcoltolHandle): every request frame on a connection gets one response
 * frame, and the connection stays open for more. Each service code has its handler (addService);
 * it serves the client-id service (a new 20-digit client ID for the device ID it gets), and a code
 * it does not serve gets response code 1, error 91002 and a text naming the code. Run alone it
 * listens on the setting business.server.port, with the sign-in stand-in (SignInServer) on
 * login.server.port.
 */
public class BusinessServer {

    /** One service: answers a request, or throws for a server error. */
    public interface ServiceHandler {
        Reply handle(Request request) throws Exception;
    }

    /** A request as the client framed it. */
    public static class Request {
        public long serialNumber;
        public String serviceCode;
        public int flags;
        public String clientID, systemCode, version, sourceID, loginTicket, language;
        public byte[] body;

        public String charsetName() {
            return (flags & ProcoltolHandle.FLAG_UTF8) != 0 ? "UTF-8" : "GBK";
        }

        /** The body as the client's bean, in the form the request flags name. */
        public <T extends CtripBusinessBean> T readBean(Class<T> beanClass) throws Exception {
            if ((flags & ProcoltolHandle.FLAG_PROTOCOL_BUFFER) != 0) {
                return beanClass.cast(Serialize.readMessage(body, beanClass));
            }
            return beanClass.cast(Serialize.deserialize(body, beanClass, charsetName()));
        }
    }

    /** What goes back: response code 0 with a body, or 1 with an error code and text. */
    public static class Reply {
        int responseCode;
        int errorCode;
        String errorInfo = "";
        String charsetName = "UTF-8";
        byte[] body = new byte[0];

        /** The bean, written in the form the request used. */
        public static Reply ok(Request request, CtripBusinessBean bean) throws Exception {
            Reply reply = new Reply();
            reply.charsetName = request.charsetName();
            reply.body = (request.flags & ProcoltolHandle.FLAG_PROTOCOL_BUFFER) != 0
                    ? Serialize.writeMessage(bean) : Serialize.serialize(bean, reply.charsetName);
            return reply;
        }

        public static Reply error(int errorCode, String errorInfo) {
            Reply reply = new Reply();
            reply.responseCode = 1;
            reply.errorCode = errorCode;
            reply.errorInfo = errorInfo;
            return reply;
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, ServiceHandler> services = new ConcurrentHashMap<String, ServiceHandler>();
    private final AtomicLong issuedClientIDs = new AtomicLong();

    private BusinessServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        addService(ClientIDRequest.SERVICE_CODE, new ServiceHandler() {
            @Override
            public Reply handle(Request request) throws Exception {
                ClientIDRequest clientIDRequest = request.readBean(ClientIDRequest.class);
                ClientIDResponse response = new ClientIDResponse();
                response.clientID = newClientID(clientIDRequest.deviceID);
                System.out.println("business server: client id " + response.clientID + " for device " + clientIDRequest.deviceID);
                return Reply.ok(request, response);
            }
        });
    }

    public static BusinessServer start(int port) throws IOException {
        final BusinessServer server = new BusinessServer(port);
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "BusinessServer");
        accept.setDaemon(true);
        accept.start();
        System.out.println("business server listening on " + server.serverSocket.getLocalSocketAddress());
        return server;
    }

    public void addService(String serviceCode, ServiceHandler handler) {
        services.put(serviceCode, handler);
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /**
     * "32", 12 digits of the time and 6 of the device ID's hash plus a count, so each call gives a
     * new ID.
     */
    private String newClientID(String deviceID) {
        long devicePart = ((deviceID == null ? 0 : deviceID.hashCode() & 0x7fffffffL) + issuedClientIDs.incrementAndGet()) % 1000000;
        return String.format("32%012d%06d", System.currentTimeMillis() % 1000000000000L, devicePart);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread connection = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "BusinessServer-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("business server: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame;
                try {
                    frame = new byte[in.readInt()];
                } catch (EOFException e) {
                    break;
                }
                in.readFully(frame);
                Request request = parse(frame);
                byte[] reply = frame(request, answer(request));
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("business server: connection ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Reply answer(Request request) {
        ServiceHandler handler = services.get(request.serviceCode);
        if (handler == null) {
            return Reply.error(ServerExceptionDefine.EXP_NO_SUCH_BUSINESS, "没有找到相关服务(" + request.serviceCode + ")");
        }
        try {
            return handler.handle(request);
        } catch (Exception e) {
            return Reply.error(ServerExceptionDefine.EXP_SERVICE_FAIL, "服务出错：" + e);
        }
    }

    private static Request parse(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        Request request = new Request();
        request.serialNumber = in.readLong();
        request.serviceCode = in.readUTF();
        request.flags = in.readByte();
        request.clientID = in.readUTF();
        request.systemCode = in.readUTF();
        request.version = in.readUTF();
        request.sourceID = in.readUTF();
        request.loginTicket = in.readUTF();
        request.language = in.readUTF();
        request.body = new byte[in.readInt()];
        in.readFully(request.body);
        return request;
    }

    private static byte[] frame(Request request, Reply reply) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(reply.responseCode);
        out.writeInt(reply.errorCode);
        out.writeUTF(reply.errorInfo);
        out.writeUTF(request.serviceCode);
        out.writeUTF(reply.charsetName);
        out.writeInt(reply.body.length);
        out.write(reply.body);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream frameOut = new DataOutputStream(frame);
        frameOut.writeInt(bytes.size());
        bytes.writeTo(frameOut);
        return frame.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        SignInServer.start(start(Integer.getInteger("business.server.port", 18090)), Integer.getInteger("login.server.port", 18091));
        Thread.currentThread().join();
    }
}
