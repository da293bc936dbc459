package app.hls;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import org.tv.zmpa.SmartDrm;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DrmPlaylistProxy extends HlsHandler {
    public final Pattern keyUriPattern = Pattern.compile("URI=\"([^\"]+)\"");

    @Override
    public String getPathPrefix() {
        return "/rmtv/";
    }

    public DrmPlaylistProxy(ServerConfig config, IHTTPSession session) {
        super(config, session);
    }

    // The keys of #EXT-X-KEY lines go through /key.bin as well
    @Override
    public Collection<String> rewriteMediaPlaylist(Collection<String> lines, URI base) {
        ArrayList<String> output = new ArrayList<>();
        for (String line : super.rewriteMediaPlaylist(lines, base)) {
            if (line.startsWith("#EXT-X-KEY")) {
                Matcher matcher = this.keyUriPattern.matcher(line);
                if (matcher.find()) {
                    String keyUrl = buildProxyUrl(resolveUrl(base, matcher.group(1)), getPathPrefix(), "/key.bin");
                    line = line.substring(0, matcher.start(1)) + keyUrl + line.substring(matcher.end(1));
                }
            }
            output.add(line);
        }
        return output;
    }

    // Throws without a SmartDrm instance, and serve answers 500
    @Override
    public Response serveKey(String key) throws Exception {
        SmartDrm drm = SmartDrm.instance;
        return bytesResponse(drm.Unwrap(drm.handle, fetchBytes(key)));
    }
}
