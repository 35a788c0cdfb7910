// A stand-in for an OIDC provider, in place of a real sign-in server, for running and testing the OIDC
// tasks on this machine. It listens on the loopback address at the port given as its one argument, serves
// the discovery document at BASE/.well-known/openid-configuration for any base path, with issuer and
// jwks_uri built from the address it was asked on, and at that jwks_uri the public key of an RSA key pair
// that it makes when it starts. Start it with: java stubs/OidcServer.java 8180

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

public class OidcServer {

    private static final String DISCOVERY = "/.well-known/openid-configuration";
    private static final String KEYS = "/protocol/openid-connect/certs";

    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
        String keys = "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"" + UUID.randomUUID()
                + "\",\"n\":\"" + base64Url(key.getModulus()) + "\",\"e\":\"" + base64Url(key.getPublicExponent()) + "\"}]}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(DISCOVERY)) {
                String issuer = "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + path.substring(0, path.length() - DISCOVERY.length());
                // Discovery here lists only issuer and jwks_uri, unlike a real OpenID provider,
                // whose document must also name authorization_endpoint, response_types_supported
                // and other required fields.
                respond(exchange, 200, "{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer + KEYS + "\"}");
            } else if (path.endsWith(KEYS)) {
                respond(exchange, 200, keys);
            } else {
                respond(exchange, 404, "{}");
            }
        });
        server.start();
        System.out.println("OIDC stand-in listening on http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort());
    }

    // The unsigned big-endian bytes of a JWK number, base64url-encoded without padding.
    private static String base64Url(BigInteger number) {
        byte[] bytes = number.toByteArray();
        if (bytes[0] == 0 && bytes.length > 1) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
