package app.hls;

import android.util.Base64;
import android.util.Log;

import d.i.k;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;

public class HlsHandler extends ProxyBase {
    public final d.i.d_2 bandwidthPattern = new d.i.d_2("BANDWIDTH=\\d+");

    // Subclasses return the path prefix they are mounted under
    public String getPathPrefix() {
        throw null;
    }

    public HlsHandler(ServerConfig config, IHTTPSession session) {
        super(config, session);
    }

    public Response serve() {
        if (this.session.getMethod() != Method.GET) {
            return notFoundResponse();
        }
        try {
            String uri = this.session.getUri();
            // The path segment after the prefix is the Base64 (URL safe, no wrap) encoded source URL
            int startInd = k.e(uri, getPathPrefix(), 0, false, 6) + getPathPrefix().length();
            String substring = uri.substring(startInd, k.f(uri, "/", 0, false, 6));
            byte[] bytes = Base64.decode(substring, 10);
            String source = new String(bytes, d.i.a_2.a);
            substring = uri.substring(k.f(uri, "/", 0, false, 6) + 1);
            if (b.b.a.a.a_2.D(substring, "playlist.m3u8", false, 2)) {
                return servePlaylist(source);
            }
            if (b.b.a.a.a_2.D(substring, "variant.m3u8", false, 2)) {
                Collection<String> playlist = rewriteMediaPlaylist(readLines(source, null), parentUri(source));
                return newTextResponse(playlist);
            }
            if (b.b.a.a.a_2.D(substring, "stream.ts", false, 2)) {
                return serveStream(source);
            }
            if (b.b.a.a.a_2.D(substring, "key.bin", false, 2)) {
                return serveKey(source);
            }
        } catch (Exception exp) {
            Log.e("zmpa", exp.toString());
            Response newFixedLengthResponse = NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", exp.toString());
            return newFixedLengthResponse;
        }
        return notFoundResponse();
    }

    public Response serveStream(String stream) {
        return bytesResponse(fetchBytes(stream));
    }

    public Response serveKey(String key) throws Exception {
        return notFoundResponse();
    }

    public Response servePlaylist(String url) throws URISyntaxException {
        Collection<String> lines = readLines(url, null);
        URI parentUrl = parentUri(url);
        return newTextResponse(selectBestVariant(lines, parentUrl));
    }

    public Collection<String> rewriteMediaPlaylist(Collection<String> lines, URI base) {
        ArrayList<String> output = new ArrayList<>();
        for (String line : lines) {
            if (!b.b.a.a.a_2.D(line, "#", false, 2)) {
                line = buildProxyUrl(resolveUrl(base, line), getPathPrefix(), "/stream.ts");
            } else if (b.b.a.a.a_2.D(line, "#BYTEFOG-INF", false, 2)) {
                continue;
            }
            output.add(line);
        }
        return output;
    }

    public final Collection<String> selectBestVariant(Collection<String> lines, URI base) {
        ArrayList<String> output = new ArrayList<>();
        Boolean bool = this.config.best;
        String suffix = "/variant.m3u8";
        if (bool) {
            String best = "";
            String bestLink = "";
            String candidate = "";
            int bestVal = 0;
            int candidateVal = 0;
            for (String line : lines) {
                if (b.b.a.a.a_2.D(line, "#", false, 2) && k.b(line, "BANDWIDTH=", 0, false) > 0) {
                    String bandwidth;
                    String num;
                    Matcher matcher1 = this.bandwidthPattern.b.matcher(line);
                    d.i.c_2 res = !matcher1.find(0) ? null : new d.i.c_2(matcher1, line);
                    if (res != null) {
                        bandwidth = res.a.group();
                    } else {
                        bandwidth = null;
                    }
                    if (bandwidth != null) {
                        // skip the "BANDWIDTH=" prefix
                        num = bandwidth.substring(10);
                        candidateVal = Integer.parseInt(num);
                        candidate = line;
                    }
                    continue;
                }
                if (!b.b.a.a.a_2.D(line, "#", false, 2) && candidateVal > bestVal) {
                    best = candidate;
                    bestVal = candidateVal;
                    bestLink = line;
                }
            }
            if (best.length() > 0) {
                output.add("#EXTM3U");
                output.add(best);
                output.add(buildProxyUrl(resolveUrl(base, bestLink), getPathPrefix(), "/variant.m3u8"));
                return output;
            }
        }
        for (String line : lines) {
            if (!b.b.a.a.a_2.D(line, "#", false, 2)) {
                line = buildProxyUrl(resolveUrl(base, line), getPathPrefix(), suffix);
            } else if (!b.b.a.a.a_2.D(line, "#EXT-X-TARGETDURATION", false, 2)
                    && !b.b.a.a.a_2.D(line, "#EXT-X-MEDIA-SEQUENCE", false, 2)) {
                if (b.b.a.a.a_2.D(line, "#BYTEFOG-INF", false, 2)) {
                    continue;
                }
            } else {
                // a media playlist: the following entries are segments
                suffix = "/stream.ts";
            }
            output.add(line);
        }
        return output;
    }
}
