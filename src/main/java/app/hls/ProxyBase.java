package app.hls;

import android.util.Base64;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ProxyBase {
    public final ServerConfig config;
    public final IHTTPSession session;

    public ProxyBase(ServerConfig config, IHTTPSession session) {
        this.config = config;
        this.session = session;
    }

    // Subclasses return the Referer that the site expects, null for none
    public String getReferer() {
        return null;
    }

    public List<String> readLines(String url, Map<String, String> headers) {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(url, headers), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException exp) {
            throw new UncheckedIOException(exp);
        }
        return lines;
    }

    public byte[] fetchBytes(String url) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = open(url, null)) {
            byte[] buffer = new byte[8192];
            for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                output.write(buffer, 0, count);
            }
        } catch (IOException exp) {
            throw new UncheckedIOException(exp);
        }
        return output.toByteArray();
    }

    // A GET with the configured User-Agent; a status of 400 or more throws
    private InputStream open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", this.config.userAgent);
        String referer = getReferer();
        if (referer != null) {
            connection.setRequestProperty("Referer", referer);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection.getInputStream();
    }

    public URI parentUri(String url) throws URISyntaxException {
        return new URI(url).resolve(".");
    }

    public String resolveUrl(URI base, String line) {
        return base.resolve(line).toString();
    }

    // The source URL travels as a path segment, Base64 encoded (URL safe, no wrap)
    public String buildProxyUrl(String url, String prefix, String suffix) {
        return "http://" + this.config.host + ":" + this.config.port + prefix
                + Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP) + suffix;
    }

    public Response newTextResponse(Collection<String> lines) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", String.join("\n", lines));
    }

    public Response bytesResponse(byte[] bytes) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(bytes), bytes.length);
    }

    public Response notFoundResponse() {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Requested data not found");
    }
}
