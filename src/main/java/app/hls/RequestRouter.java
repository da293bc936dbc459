/*
 * Runs a NanoHTTPD server on the configured host and port. Each request is dispatched by URI
 * prefix to a new handler built from the shared config and the session. Exceptions become a 500
 * with the exception text, and unmatched paths get a 404.
 */
package app.hls;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

public final class RequestRouter extends NanoHTTPD {
    public final ServerConfig config;

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            // Any non-null URI passes, whatever the method. A null URI passes only for GET and
            // then throws. HlsHandler.serve rejects non-GET itself, but PlaylistHandler does not
            // check the method.
            if (uri != null || session.getMethod() == Method.GET) {
                if (uri == null) {
                    // a GET request without a URI is reported as an internal error
                    throw new NullPointerException();
                }
                // "/playlist.m3u8" is not a prefix of "/playlist1.m3u8", so the order of these
                // checks does not matter. All four playlist routes build the same handler, which
                // reads the URI again to pick a source.
                if (uri.startsWith("/pstv/")) {
                    return new PeersTvHandler(this.config, session).serve();
                }
                if (uri.startsWith("/rmtv/")) {
                    return new DrmPlaylistProxy(this.config, session).serve();
                }
                if (uri.startsWith("/playlist.m3u8")) {
                    return new PlaylistHandler(this.config, session).servePlaylist();
                }
                if (uri.startsWith("/playlist1.m3u8")) {
                    return new PlaylistHandler(this.config, session).servePlaylist();
                }
                if (uri.startsWith("/playlist2.m3u8")) {
                    return new PlaylistHandler(this.config, session).servePlaylist();
                }
                if (uri.startsWith("/playlist3.m3u8")) {
                    return new PlaylistHandler(this.config, session).servePlaylist();
                }
            }
        } catch (Exception exp) {
            Log.e("zmpa", exp.toString());
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", exp.toString());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Requested data not found");
    }

    public RequestRouter(ServerConfig config) {
        // A port that is not numeric makes parseInt throw NumberFormatException, so the router
        // cannot be constructed.
        super(config.host, Integer.parseInt(config.port));
        this.config = config;
    }
}
