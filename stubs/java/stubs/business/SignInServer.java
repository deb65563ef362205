package stubs.business;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ctrip.business.fastlogin.CTFastLoginManager.CTLoginValidateRequest;
import ctrip.business.fastlogin.CTFastLoginManager.CTLoginValidateResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the sign-in service, which can't be had here. HTTP POST json/sendMsg (form fields
 * tel, channel, app) issues a 6-digit code for an 11-digit number starting with 1 and prints it as
 * the text message would (resultCode 0), or answers resultCode 1 with resultMessage. The fast login
 * check (CTFastLoginManager's request) is a service of the business stand-in, so the code it checks
 * is the one issued here: the right code gives returnCode 0 with a new ticket and the user's id,
 * another 202, and any try past the fifth for one code 303.
 */
public class SignInServer {

    private static final int MAX_TRIES = 5;

    private final HttpServer httpServer;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Integer> tries = new HashMap<String, Integer>();

    private SignInServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    /**
     * Serves json/sendMsg on the port, and the login check on the business server.
     */
    public static SignInServer start(BusinessServer businessServer, int port) throws IOException {
        final SignInServer server = new SignInServer(port);
        server.httpServer.createContext("/json/sendMsg", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.sendMsg(exchange);
            }
        });
        server.httpServer.start();
        businessServer.addService(CTLoginValidateRequest.SERVICE_CODE, new BusinessServer.ServiceHandler() {
            @Override
            public BusinessServer.Reply handle(BusinessServer.Request request) throws Exception {
                return BusinessServer.Reply.ok(request, server.check(request.readBean(CTLoginValidateRequest.class)));
            }
        });
        System.out.println("sign-in server listening on " + server.httpServer.getAddress());
        return server;
    }

    public void stop() {
        httpServer.stop(0);
    }

    /**
     * The code last sent to the number, as its text message said.
     */
    public synchronized String lastCode(String tel) {
        return codes.get(tel);
    }

    private void sendMsg(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String tel = form.get("tel");
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (!"POST".equals(exchange.getRequestMethod()) || tel == null || !tel.matches("1\\d{10}")) {
            result.put("resultCode", 1);
            result.put("resultMessage", "手机号码不正确");
        } else {
            String code = String.format("%06d", random.nextInt(1000000));
            synchronized (this) {
                codes.put(tel, code);
                tries.remove(tel);
            }
            System.out.println("sign-in: text message to " + tel + " (" + form.get("app") + "): 验证码 " + code);
            result.put("resultCode", 0);
            result.put("resultMessage", "验证码已发送");
        }
        byte[] body = JSON.toJSONString(result).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized CTLoginValidateResponse check(CTLoginValidateRequest request) {
        CTLoginValidateResponse response = new CTLoginValidateResponse();
        Integer tried = tries.get(request.mobile);
        tried = tried == null ? 1 : tried + 1;
        tries.put(request.mobile, tried);
        if (tried > MAX_TRIES) {
            response.returnCode = 303;
            response.message = "验证次数超过限制";
        } else if (request.verifyCode.equals(codes.get(request.mobile))) {
            codes.remove(request.mobile);
            tries.remove(request.mobile);
            response.ticket = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            response.userID = "M" + request.mobile;
        } else {
            response.returnCode = 202;
            response.message = "验证码错误";
        }
        System.out.println("sign-in: login " + request.mobile + " -> " + response.returnCode);
        return response;
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
