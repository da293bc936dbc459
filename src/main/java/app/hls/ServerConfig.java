/*
 * Holds the server and playlist settings and stores them in the "global" SharedPreferences. On
 * first run, load builds defaults and saves them; a missing "host" key marks first run. Otherwise
 * it reads each key with its default. The constructor replaces null or blank host, port and
 * playlists with defaults. save writes defaults for null strings and commits.
 */
package app.hls;

import android.content.Context;
import android.content.SharedPreferences;

import org.tv.zmpa.ZmpaApplication;

public class ServerConfig {
    public String host;
    public String port;
    public String playlist1;
    public String playlist2;
    public String playlist3;
    /**
     * These are boxed Booleans, and putBoolean in save unboxes them. They must not be null when
     * save runs, or a NullPointerException is thrown.
     */
    public Boolean sort;
    public Boolean best;
    public String userAgent;

    public static ServerConfig load() {
        SharedPreferences prefs = ZmpaApplication.instance.getSharedPreferences("global", Context.MODE_PRIVATE);

        String host = prefs.getString("host", null);
        if( host == null ) {
            ServerConfig serverConfig = new ServerConfig("127.0.0.1", "7171", "", "", "",
                    false, false, "Dalvik/2.1.0 (Linux; U; Android 7.1.2; AFTA Build/NS6264) CTV");
            save(serverConfig);
            return serverConfig;
        }

            return new ServerConfig(
                    prefs.getString("host", "127.0.0.1"),
                    prefs.getString("port", "7171"),
                    prefs.getString("playList1", ""),
                    prefs.getString("playList2", ""),
                    prefs.getString("playList3", ""),
                    prefs.getBoolean("sort", false),
                    prefs.getBoolean("best", false),
                    prefs.getString("userAgent", "Dalvik/2.1.0 (Linux; U; Android 7.1.2; AFTA Build/NS6264) CTV")
            );
    }

    public static void save(ServerConfig config) {
        SharedPreferences prefs = ZmpaApplication.instance.getSharedPreferences("global", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("port", config.port != null ? config.port : "7171");
        edit.putString("host", config.host != null ? config.host : "127.0.0.1");
        if (config.playlist1 != null)
            edit.putString("playList1", config.playlist1);
        else
            edit.putString("playList1", "");
        if (config.playlist2 != null)
            edit.putString("playList2", config.playlist2);
        else
            edit.putString("playList2", "");
        if (config.playlist3 != null)
            edit.putString("playList3", config.playlist3);
        else
            edit.putString("playList3", "");
        edit.putBoolean("best", config.best);
        edit.putBoolean("sort", config.sort);
        edit.putString("userAgent", config.userAgent != null ? config.userAgent : "Dalvik/2.1.0 (Linux; U; Android 7.1.2; AFTA Build/NS6264) CTV");
        // commit writes synchronously on the caller's thread. Its boolean result is not checked.
        edit.commit();
    }

    public ServerConfig(String host, String port, String playlist1, String playlist2, String playlist3, boolean sort, boolean best, String userAgent) {
        this.host = host == null || host.trim().length() == 0 ? "127.0.0.1" : host;
        this.port = port == null || port.trim().length() == 0 ? "7171" : port;
        // A blank-only playlist becomes "". A non-blank one is kept untrimmed, and PlaylistHandler
        // trims it when used.
        this.playlist1 = playlist1 == null || playlist1.trim().length() == 0 ? "" : playlist1;
        this.playlist2 = playlist2 == null || playlist2.trim().length() == 0 ? "" : playlist2;
        this.playlist3 = playlist3 == null || playlist3.trim().length() == 0 ? "" : playlist3;
        this.sort = sort;
        this.best = best;
        // userAgent is stored without a default and may be null. save substitutes the default
        // string in that case.
        this.userAgent = userAgent;
    }
}
