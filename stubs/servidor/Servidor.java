/*
 * Stand-in of the game's web server (PHP scripts over a database), for running and testing the app.
 * It is NOT the real server: it answers from the seed tables it loads (one tab-separated file a table, with a
 * header line) and from what it is sent; writes live in memory only. Files come from the folder "files" beside
 * the seed. JDK only.   Run from the project folder:  java stubs/servidor/Servidor.java [datos] [puerto]
 * (defaults: stubs/seed 80). Contract: servidor.md.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Servidor {
    private static final String[] TABLAS = {"usuarios", "juegos", "pistas", "subpistas", "grupos", "usuarios_juegos",
            "pausas", "usuarios_pistas", "usuarios_subpistas", "bonus", "ayudas", "alojamientos"};
    private static final String APP = "/CaminoSantiago/app/", RAIZ = "/CaminoSantiago/", JUEGOS = "/Juegos/pistas/";

    private final Map<String, List<String>> columnas = new HashMap<>();
    private final Map<String, List<Map<String, String>>> db = new HashMap<>();
    /** Bonus items already announced, by team: comprobar_bonus says SI once for each. */
    private final Set<String> anunciados = new HashSet<>();
    private final Path ficheros;
    private HttpServer http;
    private ExecutorService hilos;

    private Servidor(Path datos) throws IOException {
        ficheros = datos.resolve("files").toAbsolutePath().normalize();
        for (String t : TABLAS) {
            List<String> lineas = Files.readAllLines(datos.resolve(t + ".tsv"), UTF_8);
            List<String> cab = List.of(lineas.get(0).split("\t", -1));
            List<Map<String, String>> filas = new ArrayList<>();
            for (String l : lineas.subList(1, lineas.size())) {
                if (l.isEmpty()) continue;
                String[] v = l.split("\t", -1);
                Map<String, String> fila = new LinkedHashMap<>();
                for (int i = 0; i < cab.size(); i++) fila.put(cab.get(i), i < v.length ? v[i] : "");
                filas.add(fila);
            }
            columnas.put(t, cab);
            db.put(t, filas);
        }
    }

    /** Loads the seed fresh from {@code datos} and listens on 127.0.0.1:{@code puerto}. */
    public static Servidor arrancar(Path datos, int puerto) throws IOException {
        Servidor s = new Servidor(datos);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 50);
        s.hilos = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "servidor"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.hilos);
        s.http.createContext("/", s::atender);
        s.http.start();
        return s;
    }

    /** Stops at once and frees the port. */
    public void parar() {
        http.stop(0);
        hilos.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Path datos = Paths.get(args.length > 0 ? args[0] : "stubs/seed");
        int puerto = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        arrancar(datos, puerto);
        System.out.println("Stand-in of the game server on http://127.0.0.1:" + puerto + "/ (data " + datos + ")");
    }

    // ---- HTTP ----

    private void atender(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            Map<String, String> f = new HashMap<>();
            formulario(ex.getRequestURI().getRawQuery(), f);
            String tipo = ex.getRequestHeaders().getFirst("Content-Type");
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            if (tipo == null || tipo.toLowerCase().contains("x-www-form-urlencoded")) formulario(cuerpo, f);
            if (ruta.startsWith(APP) && ruta.endsWith(".php")) {
                String nombre = ruta.substring(APP.length(), ruta.length() - 4), r;
                synchronized (this) { r = script(nombre, f); }
                if (r == null) enviar(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF_8));
                else enviar(ex, 200, (nombre.equals("ratings") ? "text/html" : "text/plain") + "; charset=utf-8", r.getBytes(UTF_8));
                return;
            }
            Path base = ficheros, p = null;
            if (ruta.startsWith(JUEGOS)) { base = ficheros.resolve("app/pistas"); p = base.resolve(ruta.substring(JUEGOS.length())); }
            else if (ruta.startsWith(RAIZ)) p = base.resolve(ruta.substring(RAIZ.length()));
            if (p != null) p = p.normalize();
            if (p == null || !p.startsWith(base) || !Files.isRegularFile(p)) {
                enviar(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF_8));
            } else enviar(ex, 200, tipoDe(p.getFileName().toString()), Files.readAllBytes(p));
        } catch (RuntimeException e) {
            enviar(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void formulario(String s, Map<String, String> f) {
        if (s == null || s.isEmpty()) return;
        for (String par : s.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? par : par.substring(0, i), UTF_8);
            f.put(k, i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), UTF_8));
        }
    }

    private static void enviar(HttpExchange ex, int codigo, String tipo, byte[] datos) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(codigo, head || datos.length == 0 ? -1 : datos.length);
        if (!head) ex.getResponseBody().write(datos);
    }

    private static String tipoDe(String n) {
        String e = n.substring(n.lastIndexOf('.') + 1).toLowerCase();
        switch (e) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "kml": return "application/vnd.google-earth.kml+xml";
            case "mp4": return "video/mp4";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    // ---- Scripts ----

    private String script(String s, Map<String, String> f) {
        String j = f.getOrDefault("id_juego", ""), g = f.getOrDefault("id_grupo", ""),
                u = f.getOrDefault("id_usuario", ""), p = f.getOrDefault("id_pista", "");
        switch (s) {
            case "listado_usuarios": return json(db.get("usuarios"));
            case "buscar_usuarios": return json(donde("usuarios", "id", u));
            case "actualizar_token": return poner(donde("usuarios", "id", u), f, "token", "token_tipo");
            case "actualizar_usuario": return poner(donde("usuarios", "id", u), f, "nombre", "email", "pass");
            case "nuevo_usuario": {
                String email = f.getOrDefault("email", "").trim();
                for (Map<String, String> r : db.get("usuarios")) if (r.get("email").trim().equalsIgnoreCase(email)) return "2";
                int id = 0;
                for (Map<String, String> r : db.get("usuarios")) id = Math.max(id, Integer.parseInt(r.get("id").trim()));
                anadir("usuarios", String.valueOf(id + 1), f.get("nombre"), email, f.get("pass"), "", "", "");
                return "1";
            }
            case "listado_juegos": return json(db.get("juegos"));
            case "listado_equipos": {
                List<Map<String, String>> equipos = new ArrayList<>();
                for (Map.Entry<String, String> e : equipos(j).entrySet()) {
                    Map<String, String> r = new LinkedHashMap<>();
                    r.put("id_grupo", e.getKey());
                    r.put("nombre_grupo", e.getValue());
                    equipos.add(r);
                }
                return json(equipos);
            }
            case "nuevo_equipo": anadir("grupos", j, g, f.get("nombre"), u); return "1";
            case "nuevo_jugador_equipo": {
                String nombre = equipos(j).get(g);
                if (nombre == null) return "4";
                if (!donde("grupos", "id_juego", j, "id_grupo", g, "id_usuario", u).isEmpty()) return "2";
                String dado = f.getOrDefault("nombre_grupo", "");
                anadir("grupos", j, g, dado.isEmpty() ? nombre : dado, u);
                return "1";
            }
            case "abandonar_grupo":
                db.get("grupos").removeIf(r -> es(r, "id_juego", j, "id_grupo", g, "id_usuario", u));
                return "1";
            case "listado_grupos_general": return json(donde("grupos", "id_juego", j));
            case "listado_grupos_juegos":
            case "listado_usuarios_juegos": return json(donde("usuarios_juegos", "id_juego", j, "id_grupo", g));
            case "nuevo_inicio_juegos": {
                String inicio = f.getOrDefault("inicio", "");
                anadir("usuarios_juegos", j, g, inicio.isEmpty() ? ahora() : inicio, "");
                return "1";
            }
            case "pausar_juegos": anadir("pausas", j, g, ahora(), ""); return "1";
            case "reanudar_juegos":
                for (Map<String, String> r : donde("pausas", "id_juego", j, "id_grupo", g, "final", "")) r.put("final", ahora());
                return "1";
            case "listado_pausas": return json(donde("pausas", "id_juego", j, "id_grupo", g));
            case "listado_pistas": return json(donde("pistas", "id_juego", j));
            case "listado_usuarios_pistas": return json(donde("usuarios_pistas", "id_juego", j, "id_grupo", g));
            case "nuevo_usuarios_pistas": hecha(j, g, p); return "1";
            case "listado_subpistas": return json(donde("subpistas", "id_juego", j, "id_pista", p));
            case "listado_grupos_subpistas": return json(donde("usuarios_subpistas", "id_juego", j, "id_grupo", g));
            case "nuevo_usuarios_subpistas": {
                if (donde("usuarios_subpistas", "id_juego", j, "id_grupo", g, "id_pista", p).isEmpty())
                    anadir("usuarios_subpistas", j, g, p);
                for (Map<String, String> sub : donde("subpistas", "id_juego", j, "id", p)) {
                    String padre = sub.get("id_pista");
                    boolean todas = true;
                    for (Map<String, String> h : donde("subpistas", "id_juego", j, "id_pista", padre))
                        todas &= !donde("usuarios_subpistas", "id_juego", j, "id_grupo", g, "id_pista", h.get("id")).isEmpty();
                    if (todas) hecha(j, g, padre);
                }
                return "1";
            }
            case "comprobar_bonus": {
                String n = String.valueOf(donde("usuarios_pistas", "id_juego", j, "id_grupo", g).size());
                for (Map<String, String> b : donde("bonus", "id_juego", j)) if (b.get("num_pruebas").trim().equals(n) && anunciados.add(g + "|" + b)) return "SI";
                return "NO";
            }
            case "listado_bonus": case "listado_ayudas": case "listado_alojamientos":
                return json(donde(s.substring("listado_".length()), "id_juego", j));
            case "ratings": return ranking(j);
            default: return null;
        }
    }

    /** Records a clue as done once, with its points; when the team has done every clue, its open run ends now. */
    private void hecha(String j, String g, String p) {
        if (!donde("usuarios_pistas", "id_juego", j, "id_grupo", g, "id_pista", p).isEmpty()) return;
        List<Map<String, String>> pista = donde("pistas", "id_juego", j, "id", p);
        anadir("usuarios_pistas", j, g, p, pista.isEmpty() ? "0" : pista.get(0).get("puntos"));
        for (Map<String, String> r : donde("pistas", "id_juego", j))
            if (donde("usuarios_pistas", "id_juego", j, "id_grupo", g, "id_pista", r.get("id")).isEmpty()) return;
        for (Map<String, String> r : donde("usuarios_juegos", "id_juego", j, "id_grupo", g, "final", "")) r.put("final", ahora());
    }

    /** The teams of a game: id_grupo -> nombre_grupo (first non-empty name), in seed order. */
    private Map<String, String> equipos(String j) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map<String, String> r : donde("grupos", "id_juego", j))
            m.merge(r.get("id_grupo"), r.get("nombre_grupo"), (a, b) -> a.isEmpty() ? b : a);
        return m;
    }

    private String ranking(String j) {
        Map<String, String> nombres = equipos(j);
        Map<String, Double> puntos = new LinkedHashMap<>();
        for (String g : nombres.keySet()) puntos.put(g, 0.0);
        for (Map<String, String> r : donde("usuarios_pistas", "id_juego", j)) {
            double v;
            try { v = Double.parseDouble(r.get("puntos").trim()); } catch (NumberFormatException e) { v = 0; }
            puntos.merge(r.get("id_grupo"), v, Double::sum);
        }
        List<Map.Entry<String, Double>> orden = new ArrayList<>(puntos.entrySet());
        orden.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Ranking</title></head>"
                + "<body><h1>Ranking</h1>\n<table>\n<tr><th>#</th><th>Equipo</th><th>Puntos</th></tr>\n");
        int pos = 0;
        for (Map.Entry<String, Double> e : orden) {
            double v = e.getValue();
            h.append("<tr><td>").append(++pos).append("</td><td>").append(html(nombres.getOrDefault(e.getKey(), e.getKey())))
                    .append("</td><td>").append(v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v)).append("</td></tr>\n");
        }
        return h.append("</table></body></html>\n").toString();
    }

    // ---- Tables ----

    private static boolean es(Map<String, String> r, String... kv) {
        for (int i = 0; i < kv.length; i += 2) if (!kv[i + 1].equals(r.get(kv[i]))) return false;
        return true;
    }

    /** The rows of a table whose fields equal the given values (field, value, field, value...). */
    private List<Map<String, String>> donde(String t, String... kv) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : db.get(t)) if (es(r, kv)) out.add(r);
        return out;
    }

    private void anadir(String t, String... valores) {
        Map<String, String> r = new LinkedHashMap<>();
        List<String> cab = columnas.get(t);
        for (int i = 0; i < cab.size(); i++) r.put(cab.get(i), i < valores.length && valores[i] != null ? valores[i] : "");
        db.get(t).add(r);
    }

    private static String poner(List<Map<String, String>> filas, Map<String, String> f, String... campos) {
        for (Map<String, String> r : filas) for (String c : campos) if (f.containsKey(c)) r.put(c, f.get(c));
        return "1";
    }

    private static String ahora() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // ---- Writers ----

    /** A JSON array of objects with string values; an empty list is the text null. */
    static String json(List<Map<String, String>> filas) {
        if (filas.isEmpty()) return "null";
        StringBuilder b = new StringBuilder("[");
        for (Map<String, String> r : filas) {
            if (b.length() > 1) b.append(',');
            b.append('{');
            boolean primero = true;
            for (Map.Entry<String, String> e : r.entrySet()) {
                if (!primero) b.append(',');
                primero = false;
                texto(b, e.getKey()).append(':');
                texto(b, e.getValue());
            }
            b.append('}');
        }
        return b.append(']').toString();
    }

    private static StringBuilder texto(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"');
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
