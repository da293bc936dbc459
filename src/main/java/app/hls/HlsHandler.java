/*
 * Takes a source URL carried Base64-encoded in the request path and, based on the last path
 * segment, returns a master playlist, a rewritten media playlist, raw segment bytes or a key. Each
 * non-tag playlist line is resolved against the source URL's parent and passed to buildProxyUrl
 * with getPathPrefix() and a suffix. Requests for those lines then come back to a handler of the
 * same kind. Subclasses must override getPathPrefix, because the base version throws. Any
 * exception inside serve becomes a 500 response carrying the exception text.
 */
package app.hls;

import android.util.Base64;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsHandler extends ProxyBase {
    /**
     * Matches only the attribute name and its digits. The digits are read later from a fixed
     * offset of 10, which is the length of "BANDWIDTH=".
     */
    public final Pattern bandwidthPattern = Pattern.compile("BANDWIDTH=\\d+");

    // Subclasses return the path prefix they are mounted under
    public String getPathPrefix() {
        // `throw null` raises a NullPointerException, so serve on a handler without an override
        // ends in its catch block and returns a 500.
        throw null;
    }

    public HlsHandler(ServerConfig config, IHTTPSession session) {
        super(config, session);
    }

    public Response serve() {
        // Only GET is served here. Every other method gets the not-found response before the URI
        // is parsed.
        if (this.session.getMethod() != Method.GET) {
            return notFoundResponse();
        }
        try {
            String uri = this.session.getUri();
            // The path segment after the prefix is the Base64 (URL safe, no wrap) encoded source URL
            int startInd = uri.indexOf(getPathPrefix()) + getPathPrefix().length();
            // If no slash follows the prefix, as in "/pstv/ABC", the last slash lies before
            // startInd. substring then throws, and the catch returns a 500.
            String substring = uri.substring(startInd, uri.lastIndexOf("/"));
            // Input that is not valid URL-safe Base64 makes decode throw IllegalArgumentException,
            // which is reported as a 500 below.
            byte[] bytes = Base64.decode(substring, Base64.URL_SAFE | Base64.NO_WRAP);
            String source = new String(bytes, StandardCharsets.UTF_8);
            substring = uri.substring(uri.lastIndexOf("/") + 1);
            // The checks use startsWith, so a name followed by a query string, such as
            // "playlist.m3u8?t=1", still matches.
            if (substring.startsWith("playlist.m3u8")) {
                return servePlaylist(source);
            }
            if (substring.startsWith("variant.m3u8")) {
                // A variant request skips bandwidth selection. Its lines go straight to segment
                // rewriting, so every URI line becomes a "/stream.ts" proxy link.
                Collection<String> playlist = rewriteMediaPlaylist(readLines(source, null), parentUri(source));
                return newTextResponse(playlist);
            }
            if (substring.startsWith("stream.ts")) {
                return serveStream(source);
            }
            if (substring.startsWith("key.bin")) {
                return serveKey(source);
            }
        } catch (Exception exp) {
            Log.e("zmpa", exp.toString());
            return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", exp.toString());
        }
        // Any other final segment, such as "index.m3u8", falls through to the not-found response.
        return notFoundResponse();
    }

    public Response serveStream(String stream) {
        // Each segment is fetched in full and returned as a byte response, with no playlist
        // processing.
        return bytesResponse(fetchBytes(stream));
    }

    public Response serveKey(String key) throws Exception {
        // By default key requests get a 404. A subclass can override this to serve key data.
        return notFoundResponse();
    }

    public Response servePlaylist(String url) throws URISyntaxException {
        Collection<String> lines = readLines(url, null);
        URI parentUrl = parentUri(url);
        // Relative entries are resolved against the parent of the playlist URL before being
        // wrapped as proxy links.
        return newTextResponse(selectBestVariant(lines, parentUrl));
    }

    /**
     * Keeps line order. Tag lines are copied as they are, except "#BYTEFOG-INF" lines, which are
     * dropped. Every other line becomes a proxy link ending in "/stream.ts".
     */
    public Collection<String> rewriteMediaPlaylist(Collection<String> lines, URI base) {
        ArrayList<String> output = new ArrayList<>();
        for (String line : lines) {
            if (!line.startsWith("#")) {
                line = buildProxyUrl(resolveUrl(base, line), getPathPrefix(), "/stream.ts");
            } else if (line.startsWith("#BYTEFOG-INF")) {
                continue;
            }
            output.add(line);
        }
        return output;
    }

    /**
     * With config.best set, take the lines "#EXT-X-STREAM-INF:BANDWIDTH=800000", "low.m3u8",
     * "#EXT-X-STREAM-INF:BANDWIDTH=2000000", "high.m3u8". low takes 800000, then high wins because
     * 2000000 > 800000. The output is "#EXTM3U", the 2000000 tag, and high proxied as
     * variant.m3u8.
     */
    public final Collection<String> selectBestVariant(Collection<String> lines, URI base) {
        ArrayList<String> output = new ArrayList<>();
        String suffix = "/variant.m3u8";
        if (this.config.best) {
            String best = "";
            String bestLink = "";
            String candidate = "";
            int bestVal = 0;
            int candidateVal = 0;
            for (String line : lines) {
                if (line.startsWith("#") && line.indexOf("BANDWIDTH=") > 0) {
                    Matcher matcher = this.bandwidthPattern.matcher(line);
                    if (matcher.find(0)) {
                        // skip the "BANDWIDTH=" prefix
                        candidateVal = Integer.parseInt(matcher.group().substring(10));
                        candidate = line;
                    }
                    // Tag lines with a bandwidth are never copied in this pass. The candidate
                    // stays set until a URI line follows.
                    continue;
                }
                // The comparison is strictly greater. Equal bandwidths keep the earlier entry, a
                // zero bandwidth never wins, and a second URI line without a new tag cannot
                // replace the first.
                if (!line.startsWith("#") && candidateVal > bestVal) {
                    best = candidate;
                    bestVal = candidateVal;
                    bestLink = line;
                }
            }
            // If best is off or no positive bandwidth was found, the code falls through and copies
            // the whole playlist.
            if (best.length() > 0) {
                output.add("#EXTM3U");
                output.add(best);
                output.add(buildProxyUrl(resolveUrl(base, bestLink), getPathPrefix(), "/variant.m3u8"));
                return output;
            }
        }
        // suffix starts as "/variant.m3u8" for a master playlist. It switches to "/stream.ts" for
        // the rest of the lines once a target-duration or media-sequence tag appears. Those two
        // tags are still copied.
        for (String line : lines) {
            if (!line.startsWith("#")) {
                line = buildProxyUrl(resolveUrl(base, line), getPathPrefix(), suffix);
            } else if (!line.startsWith("#EXT-X-TARGETDURATION")
                    && !line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                // "#BYTEFOG-INF" lines are dropped here as well. All other tags are kept in place.
                if (line.startsWith("#BYTEFOG-INF")) {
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
