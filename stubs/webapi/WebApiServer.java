/*
 * Stand-in for the two web APIs the app asks (services.web.Geocoder and WeatherClient), which
 * can't be reached here: a small HTTP server that answers the same requests - reverse geocoding
 * (GET /maps/api/geocode/json?latlng=LAT,LON&key=...) and current weather
 * (GET /data/2.5/weather?lat=LAT&lon=LON&units=metric|imperial&appid=...) - with the nearest
 * place of a small data file (places.txt beside this file) and its weather, in the real APIs'
 * JSON shape. Keys are not checked. Point the app at it with the config file api-url.txt
 * (e.g. http://10.0.2.2:8089 from an emulator).
 * Command line: java -cp target/classes webapi.WebApiServer [port] [data file]
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

public class WebApiServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_DATA = "stubs/webapi/places.txt";

    static class Place {
        double latitude, longitude, temperature;
        String address, name, icon, description;
    }

    private final List<Place> places = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        WebApiServer server = new WebApiServer(new File(args.length > 1 ? args[1] : DEFAULT_DATA));
        server.start(port);
        System.out.println("Web API stand-in on " + server.getUrl());
    }

    public WebApiServer(File data) throws Exception {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (line.startsWith("#") || f.length < 7) continue;
            Place p = new Place();
            p.latitude = Double.parseDouble(f[0]);
            p.longitude = Double.parseDouble(f[1]);
            p.address = f[2];
            p.name = f[3];
            p.temperature = Double.parseDouble(f[4]);
            p.icon = f[5];
            p.description = f[6];
            places.add(p);
        }
    }

    /** Starts on the port (0: any free one). */
    public void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/geocode/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                Map<String, String> query = query(exchange);
                String[] latLng = query.getOrDefault("latlng", "").split(",");
                Place p = latLng.length == 2 ? nearest(latLng[0], latLng[1]) : null;
                // Replies with at most one result holding only formatted_address; the Geocoding
                // API's results also carry address components, geometry and a place id, and may
                // list several addresses.
                if (p == null) reply(exchange, 200, "{\"results\":[],\"status\":\"INVALID_REQUEST\"}");
                else reply(exchange, 200, "{\"results\":[{\"formatted_address\":" + quote(p.address) + "}],\"status\":\"OK\"}");
            }
        });
        server.createContext("/data/2.5/weather", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                Map<String, String> query = query(exchange);
                Place p = nearest(query.get("lat"), query.get("lon"));
                if (p == null) {
                    reply(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
                    return;
                }
                // Any units value but imperial, including none, leaves the stored temperature
                // unchanged, while OpenWeatherMap gives Kelvin when units is left out.
                double temp = "imperial".equals(query.get("units")) ? p.temperature * 9 / 5 + 32 : p.temperature;
                // The body holds only description, icon, temperature and name; OpenWeatherMap also
                // sends coordinates, humidity, pressure, wind and more.
                reply(exchange, 200, "{\"weather\":[{\"description\":" + quote(p.description) + ",\"icon\":" + quote(p.icon)
                        + "}],\"main\":{\"temp\":" + String.format(Locale.US, "%.2f", temp) + "},\"name\":" + quote(p.name) + ",\"cod\":200}");
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    Place nearest(String latitude, String longitude) {
        double lat, lon;
        try {
            lat = Double.parseDouble(latitude);
            lon = Double.parseDouble(longitude);
        } catch (Exception e) {
            return null;
        }
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double dLat = p.latitude - lat;
            double dLon = (p.longitude - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, int code, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
