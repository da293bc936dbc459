/*
 * Builds one M3U playlist from the configured sources. The request path picks one of three
 * configured entries, or all non-blank ones. Each source is read, and its lines are appended under
 * a single "#EXTM3U" header. Stream URLs matching two host patterns are wrapped by buildProxyUrl
 * under "/pstv/" or "/rmtv/" with "/playlist.m3u8", which sends them back through the HLS
 * handlers. Other lines pass through unchanged. A source that fails is logged and skipped.
 */
package app.hls;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class PlaylistHandler extends ProxyBase {
    public final Pattern ngenixStreamPattern;
    public final Pattern peersStreamPattern;

    public PlaylistHandler(ServerConfig config, IHTTPSession session) {
        super(config, session);
        // Both patterns are applied with matches(), so the whole line must fit. Both http and
        // https are accepted.
        this.peersStreamPattern = Pattern.compile("https?://.+.peers.tv/streaming/.+");
        this.ngenixStreamPattern = Pattern.compile("https?://.+.cdn.ngenix.net/hls/.+");
    }

    public Response servePlaylist() {
        // -1 means the combined playlist, otherwise the number of the configured playlist
        int playlistNumber;
        ArrayList<String> playlists = new ArrayList<>();
        String str = this.session.getUri();
        // "/playlist2.m3u8?x" gives 2. "/playlist.m3u8", or any other path, gives -1 and selects
        // all sources.
        if (str.startsWith("/playlist1.m3u8")) {
            playlistNumber = 1;
        } else {
            if (str.startsWith("/playlist2.m3u8")) {
                playlistNumber = 2;
            } else {
                if (str.startsWith("/playlist3.m3u8")) {
                    playlistNumber = 3;
                } else {
                    playlistNumber = -1;
                }
            }
        }
        // Entries are trimmed and blank ones are skipped. Sources are kept in order 1, 2, 3.
        if (playlistNumber == -1) {
            ArrayList<String> collection = new ArrayList<>();
            str = this.config.playlist1;
            if (StringsKt.trim(str).toString().length() > 0) {
                collection.add(StringsKt.trim(str).toString());
            }
            str = this.config.playlist2;
            if (StringsKt.trim(str).toString().length() > 0) {
                collection.add(StringsKt.trim(str).toString());
            }
            str = this.config.playlist3;
            if (StringsKt.trim(str).toString().length() > 0) {
                collection.add(StringsKt.trim(str).toString());
            }
            playlists.addAll(collection);
        } else if (playlistNumber == 1) {
            str = this.config.playlist1;
            if (StringsKt.trim(str).toString().length() > 0) {
                playlists.add(StringsKt.trim(str).toString());
            }
        } else if (playlistNumber == 2) {
            str = this.config.playlist2;
            if (StringsKt.trim(str).toString().length() > 0) {
                playlists.add(StringsKt.trim(str).toString());
            }
        } else if (playlistNumber == 3) {
            str = this.config.playlist3;
            if (StringsKt.trim(str).toString().length() > 0) {
                playlists.add(StringsKt.trim(str).toString());
            }
        }
        // If every selected entry is blank, the result is a 404 before any source is read.
        if (playlists.size() == 0) {
            return notFoundResponse();
        }
        ArrayList<String> body = new ArrayList<>();
        for (String link : playlists) {
            try {
                List<String> lines = readLines(link, null);
                // A source that is empty or does not start with "#EXTM3U" contributes nothing.
                // Only the first accepted header is kept, and later sources start from their
                // second line.
                if (!lines.isEmpty() && lines.get(0).startsWith("#EXTM3U")) {
                    if (body.size() == 0) {
                        body.add(lines.get(0));
                    }
                    int len = lines.size();
                    for (int i = 1; i < len; i++) {
                        String line = lines.get(i);
                        // Tag lines such as "#EXTINF" are copied as they are, so each stays
                        // directly above its stream line.
                        if (line.startsWith("#")) {
                            body.add(line);
                        } else if (this.peersStreamPattern.matcher(line).matches()) {
                            line = buildProxyUrl(line, "/pstv/", "/playlist.m3u8");
                            body.add(line);
                        } else if (this.ngenixStreamPattern.matcher(line).matches()) {
                            line = buildProxyUrl(line, "/rmtv/", "/playlist.m3u8");
                            body.add(line);
                        } else {
                            body.add(line);
                        }
                    }
                }
            } catch (Exception exp) {
                Log.e("zmpa", "Unable to read channels from " + link);
                Log.e("zmpa", exp.toString());
            }
        }
        // If every source failed or was rejected, the reply is still a valid empty playlist with
        // status 200. This differs from the 404 given when nothing is configured.
        if (body.size() == 0) {
            body.add("#EXTM3U");
        }
        return newTextResponse(body);
    }
}
