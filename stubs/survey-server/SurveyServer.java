// Stand-in for the survey servers, which can't be had: the survey API (port 6601) and the static file host
// (port 443) that SurveyManager calls, served over HTTPS on this machine with the certificate in survey.p12.
// Its data are the files beside it: apps.properties, ver.txt and the H5 package folder h5/.
// Start (as root, for port 443): java stubs/survey-server/SurveyServer.java [folder of this file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SurveyServer {
    static final char[] PASSWORD = "survey".toCharArray();
    static final Pattern JSON_STRING = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Pattern JSON_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
    static Path dir;

    public static void main(String[] args) throws Exception {
        dir = Path.of(args.length > 0 ? args[0] : "stubs/survey-server");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(dir.resolve("survey.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer files = start(ssl, 443);
        files.createContext("/SDKproductQuestionnaireSurvey/ver.txt", exchange ->
                send(exchange, 200, Files.readAllBytes(dir.resolve("ver.txt"))));
        files.createContext("/SDKproductQuestionnaireSurvey/SDKproductQuestionnaireSurvey.zip", exchange ->
                send(exchange, 200, zip(dir.resolve("h5"))));
        files.createContext("/QuestionnaireSurvey/", exchange -> {
            Path file = dir.resolve("h5").resolve(exchange.getRequestURI().getPath().substring(21)).normalize();
            if (file.startsWith(dir.resolve("h5")) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "not found");
            }
        });
        start(ssl, 6601).createContext("/question/queryPopList", exchange ->
                send(exchange, 200, queryPopList(exchange.getRequestURI().getRawQuery())));
        System.out.println("survey server stand-in: https://api.survey.example:6601/ and https://static.survey.example/");
    }

    static HttpsServer start(SSLContext ssl, int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.start();
        return server;
    }

    /** value is Base64 of the JSON of the app's signed parameters; the answer is that app's pop rules. */
    static String queryPopList(String query) throws IOException {
        String value = query == null || !query.startsWith("value=") ? "" : query.substring(6);
        String json = new String(Base64.getDecoder().decode(URLDecoder.decode(value.replace("+", "%2B"),
                StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        Map<String, String> params = new TreeMap<>();
        Matcher matcher = JSON_STRING.matcher(json);
        while (matcher.find()) {
            params.put(matcher.group(1), unescape(matcher.group(2)));
        }
        Properties apps = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve("apps.properties"))) {
            apps.load(reader);
        }
        String appid = params.get("appid");
        String appkey = apps.getProperty(appid + ".appkey");
        if (appkey == null) {
            return log(appid, "{\"code\":\"404\",\"msg\":\"unknown appid\"}");
        }
        StringBuilder content = new StringBuilder();
        params.forEach((key, val) -> {
            if (!val.isEmpty() && !"sign".equals(key)) {
                content.append(key).append('=').append(val).append('&');
            }
        });
        content.append("key=").append(appkey);
        if (!md5(content.toString()).equals(params.get("sign"))) {
            return log(appid, "{\"code\":\"401\",\"msg\":\"wrong sign\"}");
        }
        String rules = apps.getProperty(appid + ".rules", "");
        return log(appid, "{\"code\":\"200\",\"data\":\"" + rules.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    static String log(String appid, String answer) {
        System.out.println("queryPopList appid=" + appid + " -> " + answer);
        return answer;
    }

    static String unescape(String text) {
        Matcher matcher = JSON_ESCAPE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String escape = matcher.group(1);
            int control = "bfnrt".indexOf(escape);
            String ch = escape.length() > 1 ? String.valueOf((char) Integer.parseInt(escape.substring(1), 16))
                    : control >= 0 ? String.valueOf("\b\f\n\r\t".charAt(control)) : escape;
            matcher.appendReplacement(out, Matcher.quoteReplacement(ch));
        }
        return matcher.appendTail(out).toString();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The H5 package folder zipped, index.html at its root. */
    static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) paths.skip(1)::iterator) {
                String name = folder.relativize(path).toString().replace('\\', '/');
                zip.putNextEntry(new ZipEntry(Files.isDirectory(path) ? name + "/" : name));
                if (!Files.isDirectory(path)) {
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + code);
        exchange.sendResponseHeaders(code, body.length);
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
