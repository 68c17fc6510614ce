// Stand-in for the MHB SDK's data server, which can't be had here: a small HTTP server on this machine that
// answers the SDK's start, produce and fetch with JSON {"rtnCode": "0000" or an error, "rtnMsg"}.
// verType 0 encrypts files with the API key + their password, another with getFilePassword's PBKDF2 scheme.
package com.calvazo.mhbsdk.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MhbServer {
    private static final String API_KEY = "MHB_API_KEY_PLACEHOLDER";
    private final HttpServer server;
    private final int verType;
    private final Map<String, JsonObject> files = new ConcurrentHashMap<>();

    public MhbServer(String url, int verType) throws IOException {
        URI uri = URI.create(url);
        this.verType = verType;
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/start", exchange -> answer(exchange, start(request(exchange))));
        server.createContext("/produce", exchange -> answer(exchange, produce(request(exchange))));
        server.createContext("/fetch", exchange -> answer(exchange, fetch(request(exchange))));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject start(JsonObject request) {
        return API_KEY.equals(request.get("apiKey").getAsString())
                ? rtn("0000", "OK") : rtn("1001", "API key 錯誤");
    }

    private JsonObject produce(JsonObject request) throws IOException {
        String ticket = UUID.randomUUID().toString();
        String password = UUID.randomUUID().toString();
        JsonObject data = new JsonObject();
        data.addProperty("ticket", ticket);
        data.add("request", request);
        File zip = File.createTempFile("mhb", ".zip");
        zip.delete();
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(filePassword(password));
            parameters.setFileNameInZip(ticket + ".json");
            parameters.setSourceExternalStream(true);
            new ZipFile(zip).addStream(new ByteArrayInputStream(data.toString().getBytes(UTF_8)), parameters);
            JsonObject file = rtn("0000", "OK");
            file.addProperty("file", Base64.getEncoder().encodeToString(Files.readAllBytes(zip.toPath())));
            file.addProperty("password", password);
            files.put(ticket, file);
        } catch (Exception e) {
            return rtn("3001", "產製失敗");
        } finally {
            zip.delete();
        }
        JsonObject answer = rtn("0000", "OK");
        answer.addProperty("ticket", ticket);
        return answer;
    }

    private JsonObject fetch(JsonObject request) {
        JsonObject file = files.get(request.get("ticket").getAsString());
        return file != null ? file : rtn("2001", "查無此產製檔案");
    }

    private String filePassword(String password) throws GeneralSecurityException {
        if (verType == 0) {
            return API_KEY + password;
        }
        PBEKeySpec spec = new PBEKeySpec(API_KEY.toCharArray(), password.getBytes(UTF_8), 1000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return Base64.getEncoder().encodeToString(key);
    }

    private static JsonObject request(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String json = query != null && query.startsWith("req=") ? URLDecoder.decode(query.substring(4), UTF_8)
                : new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static JsonObject rtn(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("rtnCode", code);
        answer.addProperty("rtnMsg", message);
        return answer;
    }

    private static void answer(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
