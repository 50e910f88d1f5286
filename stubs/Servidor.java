// Stand-in for the three servers the app talks to, which can't be had here: the channel's API and
// media (canal.example), the notices API (avisos.example) and the update site
// (actualizaciones.example). stubs/hosts points those names at 127.0.0.1; the certificate is the
// one recursos.sh makes. HTTPS on 127.0.0.1:443 (run it as root), answering from a data folder
// that a user edits, read again on every request:
//   estado              0, 1 or 2: what estado.php says of the channel's line
//   programacion.json   what programacion.php answers: {"senal": "...", "senal_alt": "..."}
//   clave               the notices API's key; any other clave gets {"ok": false}
//   avisos/<id>.json    each published notice: {"titulo", "cuerpo", "tipo", "enlace", "creado"}
//   version.json        what version.php answers: {"version", "code", "notas", "apk", "tamano"}
//   archivos/<ruta>     any other path (the APK, the media), 404 when absent
// Read flags and deletions are kept per aparato while the server runs.
// Use: java stubs/Servidor.java DATA_DIR [KEYSTORE]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servidor {
    private static Path datos;
    private static final Map<String, Set<Integer>> leidos = new ConcurrentHashMap<>();
    private static final Map<String, Set<Integer>> borrados = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        datos = Path.of(args[0]).toAbsolutePath();
        char[] clave = "rolalive".toCharArray();
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args.length > 1 ? args[1] : "target/stubs/almacen.p12"))) {
            llaves.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(llaves, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/", Servidor::atender);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
        System.out.println("Servidor en https://127.0.0.1:443 con los datos de " + datos);
    }

    private static void atender(HttpExchange x) throws IOException {
        String ruta = x.getRequestURI().getPath();
        int codigo = 200;
        try {
            switch (ruta) {
                case "/api/live/estado.php" -> responder(x, 200, "{\"estado\": " + leer("estado").trim() + "}");
                case "/apk/sandbox/programacion.php" -> responder(x, 200, leer("programacion.json"));
                case "/descargas/version.php" -> responder(x, 200, leer("version.json"));
                case "/api/avisos.php" -> responder(x, 200, avisos(x));
                default -> {
                    Path base = datos.resolve("archivos");
                    Path archivo = base.resolve(ruta.substring(1)).normalize();
                    if (!archivo.startsWith(base) || !Files.isRegularFile(archivo)) throw new NoSuchFileException(ruta);
                    x.sendResponseHeaders(200, Files.size(archivo));
                    try (OutputStream out = x.getResponseBody()) {
                        Files.copy(archivo, out);
                    }
                }
            }
        } catch (NoSuchFileException e) {
            codigo = 404;
            responder(x, 404, "{\"error\": \"no existe\"}");
        }
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + codigo);
    }

    private static String avisos(HttpExchange x) throws IOException {
        boolean post = x.getRequestMethod().equals("POST");
        Map<String, String> pedido = new HashMap<>();
        String cuerpo = "";
        if (post) {
            cuerpo = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(cuerpo);
            while (m.find()) pedido.put(m.group(1), m.group(2));
        } else if (x.getRequestURI().getRawQuery() != null) {
            for (String par : x.getRequestURI().getRawQuery().split("&")) {
                String[] kv = par.split("=", 2);
                pedido.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String aparato = pedido.getOrDefault("aparato", "");
        if (!leer("clave").trim().equals(pedido.get("clave")) || aparato.isEmpty()) return "{\"ok\": false}";
        Set<Integer> leidosAqui = leidos.computeIfAbsent(aparato, k -> ConcurrentHashMap.newKeySet());
        Set<Integer> borradosAqui = borrados.computeIfAbsent(aparato, k -> ConcurrentHashMap.newKeySet());
        Map<Integer, String> publicados = publicados();
        if (post) {
            switch (pedido.getOrDefault("accion", "")) {
                case "leido_todo" -> leidosAqui.addAll(publicados.keySet());
                case "borrar" -> {
                    Matcher ids = Pattern.compile("\"ids\"\\s*:\\s*\\[([^\\]]*)]").matcher(cuerpo);
                    if (!ids.find()) return "{\"ok\": false}";
                    for (String id : ids.group(1).split(",")) {
                        if (!id.isBlank()) borradosAqui.add(Integer.parseInt(id.trim()));
                    }
                }
                default -> { return "{\"ok\": false}"; }
            }
            return "{\"ok\": true}";
        }
        StringJoiner lista = new StringJoiner(",\n", "{\"ok\": true, \"avisos\": [\n", "\n]}");
        publicados.forEach((id, aviso) -> {
            if (!borradosAqui.contains(id)) {
                lista.add("{\"id\": " + id + ", \"leido\": " + (leidosAqui.contains(id) ? 1 : 0) + ", "
                        + aviso.trim().substring(1));
            }
        });
        return lista.toString();
    }

    /** The published notices by id, newest first. */
    private static Map<Integer, String> publicados() throws IOException {
        Map<Integer, String> publicados = new TreeMap<>(Collections.reverseOrder());
        Path carpeta = datos.resolve("avisos");
        if (!Files.isDirectory(carpeta)) return publicados;
        try (Stream<Path> archivos = Files.list(carpeta)) {
            for (Path p : (Iterable<Path>) archivos::iterator) {
                String nombre = p.getFileName().toString();
                if (nombre.matches("\\d+\\.json")) {
                    publicados.put(Integer.parseInt(nombre.replace(".json", "")), Files.readString(p));
                }
            }
        }
        return publicados;
    }

    private static String leer(String nombre) throws IOException {
        return Files.readString(datos.resolve(nombre));
    }

    private static void responder(HttpExchange x, int codigo, String texto) throws IOException {
        byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
