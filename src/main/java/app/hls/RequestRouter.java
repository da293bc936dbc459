package app.hls;

import android.util.Log;

public final class RequestRouter extends c.a.a.a_2 {
    public final ServerConfig config;

    @Override
    public c.a.a.a_2.o f(c.a.a.a_2.m session) {
        String str = ((c.a.a.a_2.l) session).f;
        try {
            if (str != null || ((c.a.a.a_2.l) session).g == c.a.a.a_2.n.GET) {
                if (str == null) {
                    // a GET request without a URI is reported as an internal error
                    throw new NullPointerException();
                }
                if (b.b.a.a.a_2.D(str, "/pstv/", false, 2)) {
                    return new PeersTvHandler(this.config, session).serve();
                }
                if (b.b.a.a.a_2.D(str, "/rmtv/", false, 2)) {
                    return new DrmPlaylistProxy(this.config, session).serve();
                }
                if (b.b.a.a.a_2.D(str, "/playlist.m3u8", false, 2)) {
                    return new PlaylistHandler(this.config, session).servePlaylist();
                }
                if (b.b.a.a.a_2.D(str, "/playlist1.m3u8", false, 2)) {
                    return new PlaylistHandler(this.config, session).servePlaylist();
                }
                if (b.b.a.a.a_2.D(str, "/playlist2.m3u8", false, 2)) {
                    return new PlaylistHandler(this.config, session).servePlaylist();
                }
                if (b.b.a.a.a_2.D(str, "/playlist3.m3u8", false, 2)) {
                    return new PlaylistHandler(this.config, session).servePlaylist();
                }
            }
        } catch (Exception exp) {
            Log.e("zmpa", exp.toString());
            c.a.a.a_2.o newFixedLengthResponse = c.a.a.a_2.d(c.a.a.a_2.o.d_2.INTERNAL_ERROR, "text/plain", exp.toString());
            return newFixedLengthResponse;
        }
        return c.a.a.a_2.d(c.a.a.a_2.o.d_2.NOT_FOUND, "text/plain", "Requested data not found");
    }

    public RequestRouter(ServerConfig config) {
        super(config.host, Integer.parseInt(config.port));
        this.config = config;
    }
}
