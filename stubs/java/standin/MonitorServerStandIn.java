/*
 * Stand-in for the monitoring server (a small working replacement, not the server): a JDK
 * HttpServer for registration and online/offline status, and two ServerSockets, one that records
 * every line the app sends on its data socket and one that accepts the read socket. What it
 * answers comes from what it was sent and what it runs.
 *
 * Start it on its own with:
 *   mvn -q test-compile exec:java -Dexec.mainClass=standin.MonitorServerStandIn -Dexec.classpathScope=test
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MonitorServerStandIn {
    public static final int HTTP_PORT = 3077;

    private final Gson gson = new Gson();
    private final HttpServer http;
    private ServerSocket dataListener;
    private ServerSocket readListener;
    /** Registered devices by the _id this server gave them. */
    private final Map<String, JsonObject> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every status change as "_id:online" or "_id:offline", in order. */
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private final List<Thread> acceptors = new ArrayList<>();
    private final AtomicInteger dataConnections = new AtomicInteger();

    public MonitorServerStandIn(int httpPort) throws IOException {
        dataListener = new ServerSocket(0);
        readListener = new ServerSocket(0);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/api/patientMonitors/postPatientMonitorsRegister", this::register);
        http.createContext("/api/patientMonitors/postPatientMonitorsStatusChange", this::statusChange);
        http.start();
        accept(dataListener, true);
        accept(readListener, false);
    }

    public static void main(String[] args) throws IOException {
        MonitorServerStandIn server = new MonitorServerStandIn(HTTP_PORT);
        System.out.println("Monitoring server stand-in on port " + HTTP_PORT + ", data port "
                + server.dataListener.getLocalPort() + ", read port " + server.readListener.getLocalPort());
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public List<String> statuses() {
        synchronized (statuses) {
            return new ArrayList<>(statuses);
        }
    }

    /** How many data connections are open, counted until the app closes them. */
    public int dataConnections() {
        return dataConnections.get();
    }

    /** The _id given to the device with this serial number, or null. */
    public String idOf(String serialNumber) {
        synchronized (devices) {
            for (Map.Entry<String, JsonObject> device : devices.entrySet()) {
                if (serialNumber.equals(device.getValue().get("serial_number").getAsString())) {
                    return device.getKey();
                }
            }
        }
        return null;
    }

    public void stop() throws IOException {
        http.stop(0);
        goDown();
    }

    /** The TCP side goes down: its listeners and every connection to them are closed. */
    public void goDown() throws IOException {
        dataListener.close();
        readListener.close();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.setSoLinger(true, 0); // a reset leaves no half-closed socket holding the port
                } catch (SocketException alreadyClosed) {
                    // the app closed it first
                }
                socket.close();
            }
            sockets.clear();
        }
        // A listener closed under a blocked accept lets go of its port when that thread leaves.
        try {
            for (Thread acceptor : acceptors) {
                acceptor.join(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        acceptors.clear();
    }

    /** The TCP side comes back on the same ports. */
    public void comeBack() throws IOException {
        dataListener = listen(dataListener.getLocalPort());
        readListener = listen(readListener.getLocalPort());
        accept(dataListener, true);
        accept(readListener, false);
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true); // connections the app closed may keep the port in TIME_WAIT
        listener.bind(new InetSocketAddress(port));
        return listener;
    }

    private void register(HttpExchange exchange) throws IOException {
        JsonObject device = gson.fromJson(body(exchange), JsonObject.class);
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        devices.put(id, device);
        JsonObject content = device.deepCopy();
        content.addProperty("_id", id);
        content.addProperty("tcp_server", exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", ""));
        content.addProperty("tcp_data_port", String.valueOf(dataListener.getLocalPort()));
        content.addProperty("tcp_read_port", String.valueOf(readListener.getLocalPort()));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 200);
        answer.addProperty("success", true);
        answer.addProperty("message", "Patient monitor registered");
        answer.add("content", content);
        reply(exchange, 200, answer);
    }

    private void statusChange(HttpExchange exchange) throws IOException {
        JsonObject change = gson.fromJson(body(exchange), JsonObject.class);
        String id = change.get("patient_monitor_id").getAsString();
        JsonObject answer = new JsonObject();
        if (!devices.containsKey(id)) {
            answer.addProperty("success", false);
            answer.addProperty("message", "Unknown patient monitor " + id);
            reply(exchange, 404, answer);
            return;
        }
        boolean online = change.get("is_online").getAsInt() == 1;
        statuses.add(id + ":" + (online ? "online" : "offline"));
        answer.addProperty("success", true);
        answer.addProperty("message", "Patient monitor is " + (online ? "online" : "offline"));
        reply(exchange, 200, answer);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void reply(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Accepts sockets until stopped; on the data port each line received is recorded. */
    private void accept(ServerSocket listener, boolean record) {
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    sockets.add(socket);
                    if (record) {
                        dataConnections.incrementAndGet();
                        Thread reader = new Thread(() -> readLines(socket), "MonitorServerData");
                        reader.setDaemon(true);
                        reader.start();
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }, "MonitorServerAccept");
        acceptor.setDaemon(true);
        acceptor.start();
        acceptors.add(acceptor);
    }

    private void readLines(Socket socket) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // the app closed its socket
        } finally {
            dataConnections.decrementAndGet();
        }
    }
}
