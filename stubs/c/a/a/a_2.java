// Stand-in for NanoHTTPD under the name a code shrinker gave it: hands each call on to
// org.nanohttpd:nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD).
package c.a.a;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;

public abstract class a_2 extends NanoHTTPD {
    public a_2(String host, int port) {
        super(host, port);
    }

    // serve
    public abstract o f(m session);

    @Override
    public Response serve(IHTTPSession session) {
        return f(new l(session)).response;
    }

    // newFixedLengthResponse
    public static o d(o.d_2 status, String mimeType, String text) {
        return new o(newFixedLengthResponse(status.status, mimeType, text));
    }

    public static o d(o.d_2 status, String mimeType, byte[] body) {
        return new o(newFixedLengthResponse(status.status, mimeType, new ByteArrayInputStream(body), body.length));
    }

    // IHTTPSession
    public interface m {
    }

    // HTTPSession: f is the request's URI, g its method
    public static class l implements m {
        public final String f;
        public final n g;

        l(IHTTPSession session) {
            this.f = session.getUri();
            this.g = n.valueOf(session.getMethod().name());
        }
    }

    // Method
    public enum n {
        GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
    }

    // Response
    public static class o {
        final Response response;

        o(Response response) {
            this.response = response;
        }

        // Response.Status
        public enum d_2 {
            OK(Response.Status.OK), NOT_FOUND(Response.Status.NOT_FOUND), INTERNAL_ERROR(Response.Status.INTERNAL_ERROR);

            final Response.Status status;

            d_2(Response.Status status) {
                this.status = status;
            }
        }
    }
}
