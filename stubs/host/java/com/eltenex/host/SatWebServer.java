// Stand-in for the satellite listing web sites the editor's "load from web" reads (the fixed
// http://www.lyngsat.com/ addresses in parsers/LyngsatSatParser and the satellite and package pages
// its lists link to). No real site behind it: a small HTTP server on 127.0.0.1 renders the pages
// from the satellites it is given, in the table layout LyngsatSatExtractor and LyngsatTpExtractor
// read. start() points the JVM's http.proxyHost/http.proxyPort at it, so the app's fixed addresses
// reach it unchanged (requests arrive as absolute URIs and are routed by their path); close()
// restores the previous proxy settings.
package com.eltenex.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SatWebServer implements AutoCloseable {
    public static final String SITE = "http://www.lyngsat.com/";

    /** A transponder: frequency in MHz, polarization H/V/L/R, "DVB-S" or "DVB-S2", SR in kS/s. */
    public static class Tp {
        final String frequency, system, sr;

        public Tp(int mhz, char pol, String system, int sr) {
            this(mhz + " " + pol, system, String.valueOf(sr));
        }

        /** A row as the page writes it: the frequency cell ("11766 H") and the symbol rate cell as text. */
        public Tp(String frequency, String system, String sr) {
            this.frequency = frequency;
            this.system = system;
            this.sr = sr;
        }
    }

    /** A satellite, or a TV package when pack is set; position in tenths of a degree, West negative. */
    public static class Sat {
        final String name;
        final int position;
        final boolean pack;
        final List<Tp> tps;

        public Sat(String name, int position, boolean pack, Tp... tps) {
            this.name = name;
            this.position = position;
            this.pack = pack;
            this.tps = Arrays.asList(tps);
        }

        String path() {
            return (pack ? "/packages/" : "/") + name.replaceAll("[^A-Za-z0-9]+", "-") + ".html";
        }

        /** The site's four region pages: Asia from 73E, Europe 0..73E, Atlantic to 61W, America beyond. */
        String region() {
            return position >= 730 ? "asia" : position >= 0 ? "europe" : position > -610 ? "atlantic" : "america";
        }
    }

    private final HttpServer server;
    private final List<Sat> sats;
    private final String[] proxy = {System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};

    /** Serves sats; the paths in failing (e.g. "/packages/america.html") answer 404. */
    public static SatWebServer start(List<Sat> sats, String... failing) throws IOException {
        return new SatWebServer(sats, Arrays.asList(failing));
    }

    private SatWebServer(List<Sat> sats, List<String> failing) throws IOException {
        this.sats = sats;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String page = failing.contains(exchange.getRequestURI().getPath()) ? null : page(exchange.getRequestURI().getPath());
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    public void close() {
        server.stop(0);
        restore("http.proxyHost", proxy[0]);
        restore("http.proxyPort", proxy[1]);
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    /** Region and package lists, one row per satellite dated today (yymmdd; a shared position spans rows), and the satellite pages. */
    private String page(String path) {
        String date = new SimpleDateFormat("yyMMdd", Locale.ROOT).format(new Date());
        List<String> rows = new ArrayList<>();
        boolean packages = path.startsWith("/packages/");
        String region = path.replaceAll(".*/|\\.html$", "");
        Sat previous = null;
        for (Sat s : sats) {
            String link = "<a href=\"" + SITE + s.path().substring(1) + "\">" + s.name + "</a>";
            if (s.path().equals(path)) {
                for (Tp t : s.tps)
                    rows.add(s.pack ? td(t.frequency + " " + t.system + " SR " + t.sr, "", "", "", "", "", "", "", "")
                            : td("", t.frequency, "", "", "", t.system, t.sr, "", ""));
                return html(rows);
            }
            if (s.pack != packages || !s.region().equals(region)) continue;
            if (s.pack) rows.add(td("", position(s), "", link, "", "", "", date));
            else if (previous != null && previous.position == s.position) rows.add(td("", link, "", date));
            else rows.add(td("", position(s), link, "", date));
            previous = s;
        }
        return Arrays.asList("asia", "europe", "atlantic", "america").contains(region) ? html(rows) : null;
    }

    private static String position(Sat s) {
        return Math.abs(s.position / 10) + "." + Math.abs(s.position % 10) + "°" + (s.position < 0 ? "W" : "E");
    }

    private static String td(String... cells) {
        return "<tr><td>" + String.join("</td><td>", cells) + "</td></tr>";
    }

    private static String html(List<String> rows) {
        return "<html><body><table>" + String.join("\n", rows) + "</table></body></html>";
    }
}
