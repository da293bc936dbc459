/*
 * Mounts the HLS proxy under "/pstv/", the prefix RequestRouter routes and PlaylistHandler writes.
 * It returns the fixed site URL from getReferer.
 */
package app.hls;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

public final class PeersTvHandler extends HlsHandler {
    public final String baseUrl;
    public final String pathPrefix;

    @Override
    public String getReferer() {
        return this.baseUrl;
    }

    @Override
    public String getPathPrefix() {
        return this.pathPrefix;
    }

    public PeersTvHandler(ServerConfig config, IHTTPSession session) {
        super(config, session);
        this.baseUrl = "http://peers.tv";
        this.pathPrefix = "/pstv/";
    }
}
