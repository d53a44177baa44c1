// Stand-in for the delivery server, for running and testing the app on this machine.
// Serves each driver's albaranes from DATA_DIR and stores the albaranes the app uploads under UPLOAD_DIR.
// Run: java stubs/server/stubs/ServidorChoferes.java PORT DATA_DIR UPLOAD_DIR
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorChoferes {

    private static final Pattern DIA = Pattern.compile("/albaranesDia/(\\d{8})");
    private static final Pattern IDALBARAN = Pattern.compile("\\d{13}");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";\\s]+)\"?");
    private static final Pattern NOMBRE = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FICHERO = Pattern.compile("filename=\"([^\"]*)\"");

    /** A request the server refuses with 400 and the message. */
    private static class Rechazo extends RuntimeException {
        Rechazo(String mensaje) { super(mensaje); }
    }

    /** One part of a multipart body; fichero is null for text parts. */
    private record Parte(String nombre, String fichero, byte[] contenido) {}

    private final HttpServer servidor;
    private final ExecutorService hilos = Executors.newFixedThreadPool(4);
    private final Path datos;
    private final Path recibidos;

    private ServidorChoferes(int puerto, Path datos, Path recibidos) throws IOException {
        this.datos = datos;
        this.recibidos = recibidos;
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", this::atender);
        servidor.setExecutor(hilos);
    }

    /** Starts a server on 127.0.0.1; puerto 0 picks a free port. */
    public static ServidorChoferes iniciar(int puerto, Path datos, Path recibidos) throws IOException {
        ServidorChoferes s = new ServidorChoferes(puerto, datos, recibidos);
        s.servidor.start();
        return s;
    }

    public int puerto() {
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
        hilos.shutdown();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Uso: java stubs/server/stubs/ServidorChoferes.java PORT DATA_DIR UPLOAD_DIR");
            System.exit(2);
        }
        ServidorChoferes s = iniciar(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("Servidor de choferes en http://127.0.0.1:" + s.puerto() + "/");
    }

    /** The albaranesDia document: the reasons plus the driver's albaranes of the day (yyyyMMdd). */
    public static String diaJson(Path datos, String chofer, String dia) throws IOException {
        Path albaranes = datos.resolve(chofer).resolve(dia + ".json");
        return "{\"motivos\":" + Files.readString(datos.resolve("motivos.json"))
                + ",\"albaranes\":" + (Files.exists(albaranes) ? Files.readString(albaranes) : "[]") + "}";
    }

    private void atender(HttpExchange ex) {
        try {
            String chofer = chofer(ex);
            String metodo = ex.getRequestMethod();
            String ruta = ex.getRequestURI().getPath();
            Matcher dia = DIA.matcher(ruta);
            if (chofer == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"choferes\"");
                ex.sendResponseHeaders(401, -1);
            } else if (metodo.equals("GET") && ruta.equals("/login")) {
                responder(ex, 200, "{\"chofer\":\"" + chofer.replaceAll("([\"\\\\])", "\\\\$1") + "\"}");
            } else if (metodo.equals("GET") && ruta.startsWith("/albaranesDia/")) {
                if (!dia.matches()) throw new Rechazo("El día debe ser yyyyMMdd: " + ruta);
                responder(ex, 200, diaJson(datos, chofer, dia.group(1)));
            } else if (metodo.equals("POST") && ruta.equals("/albaran")) {
                recibirAlbaran(ex, chofer);
            } else {
                responder(ex, 404, "No existe " + metodo + " " + ruta);
            }
        } catch (Rechazo e) {
            responder(ex, 400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            responder(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The driver whose Basic credentials match choferes.properties, or null. */
    private String chofer(HttpExchange ex) throws IOException {
        String cabecera = ex.getRequestHeaders().getFirst("Authorization");
        if (cabecera == null || !cabecera.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String credenciales;
        try {
            credenciales = new String(Base64.getDecoder().decode(cabecera.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int dosPuntos = credenciales.indexOf(':');
        if (dosPuntos <= 0) return null;
        Properties choferes = new Properties();
        try (Reader r = Files.newBufferedReader(datos.resolve("choferes.properties"))) {
            choferes.load(r);
        }
        String usuario = credenciales.substring(0, dosPuntos);
        return credenciales.substring(dosPuntos + 1).equals(choferes.getProperty(usuario)) ? usuario : null;
    }

    private void recibirAlbaran(HttpExchange ex, String chofer) throws IOException {
        String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(tipo);
        if (!tipo.startsWith("multipart/form-data") || !boundary.find()) throw new Rechazo("Se esperaba multipart/form-data");
        List<Parte> partes = partes(ex.getRequestBody().readAllBytes(), boundary.group(1));
        // Everything is checked before touching the folder, so a refused upload leaves the previous one alone.
        String idalbaran = null;
        byte[] datosJson = null;
        Map<String, byte[]> ficheros = new LinkedHashMap<>();
        for (Parte p : partes) {
            if (p.fichero() != null) {
                String nombre = p.fichero().substring(Math.max(p.fichero().lastIndexOf('/'), p.fichero().lastIndexOf('\\')) + 1);
                if (nombre.isEmpty() || nombre.equals(".") || nombre.equals("..")) throw new Rechazo("Fichero no válido: " + p.fichero());
                ficheros.put(nombre, p.contenido());
            } else if (p.nombre().equals("idalbaran")) {
                idalbaran = new String(p.contenido(), StandardCharsets.UTF_8);
            } else if (p.nombre().equals("datos")) {
                datosJson = p.contenido();
            }
        }
        if (idalbaran == null || !IDALBARAN.matcher(idalbaran).matches()) throw new Rechazo("idalbaran no válido: " + idalbaran);

        // A new upload of the same albaran replaces whatever the previous one left.
        Path carpeta = recibidos.resolve(chofer).resolve(idalbaran);
        Files.createDirectories(carpeta);
        try (DirectoryStream<Path> anteriores = Files.newDirectoryStream(carpeta)) {
            for (Path anterior : anteriores) Files.delete(anterior);
        }
        if (datosJson != null) Files.write(carpeta.resolve("datos.json"), datosJson);
        for (Map.Entry<String, byte[]> fichero : ficheros.entrySet()) {
            Files.write(carpeta.resolve(fichero.getKey()), fichero.getValue());
        }
        System.out.println("Recibido albaran " + idalbaran + " de " + chofer + ": " + ficheros.size() + " ficheros");
        responder(ex, 200, "{\"ok\":true}");
    }

    /** Splits a multipart/form-data body at the byte level, so binary files come through intact. */
    private static List<Parte> partes(byte[] cuerpo, String boundary) {
        byte[] separador = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] finCabeceras = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Parte> partes = new ArrayList<>();
        // The first delimiter has no CRLF in front of it.
        int pos = buscar(cuerpo, Arrays.copyOfRange(separador, 2, separador.length), 0);
        if (pos < 0) throw new Rechazo("multipart sin el boundary " + boundary);
        pos += separador.length - 2;
        while (pos + 2 <= cuerpo.length && !(cuerpo[pos] == '-' && cuerpo[pos + 1] == '-')) {
            int inicio = buscar(cuerpo, finCabeceras, pos);
            int fin = inicio < 0 ? -1 : buscar(cuerpo, separador, inicio + 4);
            if (fin < 0) throw new Rechazo("multipart incompleto");
            String cabeceras = new String(cuerpo, pos, inicio - pos, StandardCharsets.UTF_8);
            Matcher nombre = NOMBRE.matcher(cabeceras);
            Matcher fichero = FICHERO.matcher(cabeceras);
            partes.add(new Parte(nombre.find() ? nombre.group(1) : "", fichero.find() ? fichero.group(1) : null,
                    Arrays.copyOfRange(cuerpo, inicio + 4, fin)));
            pos = fin + separador.length;
        }
        return partes;
    }

    private static int buscar(byte[] cuerpo, byte[] patron, int desde) {
        for (int i = desde; i <= cuerpo.length - patron.length; i++) {
            int j = 0;
            while (j < patron.length && cuerpo[i + j] == patron[j]) j++;
            if (j == patron.length) return i;
        }
        return -1;
    }

    private static void responder(HttpExchange ex, int codigo, String texto) {
        try {
            byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (codigo == 200 ? "application/json" : "text/plain") + "; charset=UTF-8");
            ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(cuerpo);
            }
        } catch (IOException e) {
            System.err.println("No se pudo responder: " + e);
        }
    }
}
