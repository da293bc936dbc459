package app.hls;

import android.util.Log;

import d.i.k;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.ArrayList;

public final class PlaylistHandler extends ProxyBase {
    public final d.i.d_2 ngenixStreamPattern;
    public final d.i.d_2 peersStreamPattern;

    public PlaylistHandler(ServerConfig config, IHTTPSession session) {
        super(config, session);
        this.peersStreamPattern = new d.i.d_2("https?://.+.peers.tv/streaming/.+");
        this.ngenixStreamPattern = new d.i.d_2("https?://.+.cdn.ngenix.net/hls/.+");
    }

    public Response servePlaylist() {
        // -1 means the combined playlist, otherwise the number of the configured playlist
        int playlistNumber;
        ArrayList<String> playlists = new ArrayList<>();
        String str = this.session.getUri();
        if (b.b.a.a.a_2.D(str, "/playlist1.m3u8", false, 2)) {
            playlistNumber = 1;
        } else {
            str = this.session.getUri();
            if (b.b.a.a.a_2.D(str, "/playlist2.m3u8", false, 2)) {
                playlistNumber = 2;
            } else {
                str = this.session.getUri();
                if (b.b.a.a.a_2.D(str,
                        "/playlist3.m3u8", false, 2)) {
                    playlistNumber = 3;
                } else {
                    playlistNumber = -1;
                }
            }
        }
        if (playlistNumber == -1) {
            ArrayList<String> collection = new ArrayList<>();
            str = this.config.playlist1;
            if (k.h(str).toString().length() > 0) {
                str = this.config.playlist1;
                collection.add(k.h(str).toString());
            }
            str = this.config.playlist2;
            if (k.h(str).toString().length() > 0) {
                str = this.config.playlist2;
                collection.add(k.h(str).toString());
            }
            str = this.config.playlist3;
            if (k.h(str).toString().length() > 0) {
                str = this.config.playlist3;
                collection.add(k.h(str).toString());
            }
            playlists.addAll(collection);
        } else if (playlistNumber == 1) {
            str = this.config.playlist1;
            if (k.h(str).toString().length() > 0) {
                str = this.config.playlist1;
                playlists.add(k.h(str).toString());
            }
        } else if (playlistNumber == 2) {
            str = this.config.playlist2;
            if (k.h(str).toString().length() > 0) {
                str = this.config.playlist2;
                playlists.add(k.h(str).toString());
            }
        } else if (playlistNumber == 3) {
            str = this.config.playlist3;
            if (k.h(str).toString().length() > 0) {
                str = this.config.playlist3;
                playlists.add(k.h(str).toString());
            }
        }
        if (playlists.size() == 0) {
            return notFoundResponse();
        }
        ArrayList<String> body = new ArrayList<>();
        for (String link : playlists) {
            try {
                ArrayList<String> lines = (ArrayList<String>) readLines(link, null);
                if (!lines.isEmpty() && b.b.a.a.a_2.D(lines.get(0), "#EXTM3U",
                        false, 2)) {
                    if (body.size() == 0) {
                        body.add(lines.get(0));
                    }
                    int len = lines.size();
                    for (int i2 = 1; i2 < len; i2++) {
                        String line;
                        line = lines.get(i2);
                        if (b.b.a.a.a_2.D(line, "#", false, 2)) {
                            body.add(line);
                        } else if (this.peersStreamPattern.a(line)) {
                            line = buildProxyUrl(line, "/pstv/", "/playlist.m3u8");
                            body.add(line);
                        } else if (this.ngenixStreamPattern.a(line)) {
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
        if (body.size() == 0) {
            body.add("#EXTM3U");
        }
        return newTextResponse(body);
    }
}
