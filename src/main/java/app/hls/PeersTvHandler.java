package app.hls;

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

    public PeersTvHandler(ServerConfig config, c.a.a.a_2.m session) {
        super(config, session);
        this.baseUrl = "http://peers.tv";
        this.pathPrefix = "/pstv/";
    }
}
