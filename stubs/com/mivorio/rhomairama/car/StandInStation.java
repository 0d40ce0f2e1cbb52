/*
 * STAND-IN for the internet radio station the playlist's live and remote items come from. A small
 * HTTP server on localhost (port 8765 unless another is given) that
 *   - streams a generated tone, as an endless 16-bit mono WAV at 8 kHz, to each listener of /live;
 *     its "songs" take turns every SONG_SECONDS, each a tone of its own pitch,
 *   - answers /7.html with figures counted from its own listeners:
 *     current,status,peak,max,unique,bitrate,song (unique = distinct client addresses),
 *   - serves the remote track /tracks/drive.wav (a generated WAV).
 * Start it with: java -cp <classes dir> com.mivorio.rhomairama.car.StandInStation [port]
 */
package com.mivorio.rhomairama.car;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInStation {

    static final int RATE = 8000;
    static final int BITRATE = RATE * 16 / 1000;
    static final int MAX_LISTENERS = 16;
    static final int SONG_SECONDS = 30;
    static final String[] SONGS = {"Sunrise, in A", "Open Road, in E", "Dusk, Slow, in C"};
    private static final double[] PITCHES = {440.0, 329.6, 261.6};

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final long started = System.currentTimeMillis();
    private final Set<InetAddress> addresses = new HashSet<>();
    private int current;
    private int peak;

    private StandInStation(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/live", this::live);
        this.server.createContext("/7.html", this::status);
        this.server.createContext("/tracks/drive.wav", exchange -> {
            byte[] track = wav(tone(0, RATE * 3), RATE * 3 * 2);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        // One thread per request, since each listener of /live holds one for as long as it listens.
        this.server.setExecutor(this.threads);
        this.server.start();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Station on http://localhost:" + (args.length > 0 ? args[0] : "8765") + "/live");
    }

    static StandInStation start(int port) throws IOException {
        return new StandInStation(port);
    }

    void stop() {
        this.server.stop(0);
        this.threads.shutdownNow();
    }

    // The sample the station is sending now, counted from its start.
    private long nowSample() {
        return (System.currentTimeMillis() - this.started) * RATE / 1000;
    }

    private static int song(long sample) {
        return (int) (sample / (RATE * SONG_SECONDS) % SONGS.length);
    }

    private void status(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            figures = this.current + ",1," + this.peak + "," + MAX_LISTENERS + "," + this.addresses.size() + ","
                    + BITRATE + "," + SONGS[song(nowSample())];
        }
        byte[] page = ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (this.current == MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            this.current++;
            this.peak = Math.max(this.peak, this.current);
            this.addresses.add(exchange.getRemoteAddress().getAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            // A header whose sizes are as large as they go: the stream has no end.
            out.write(wav(new byte[0], 0x7fffffff - 36));
            long sample = nowSample();
            // A tenth of a second at a time, in real time, until the listener goes away.
            while (true) {
                out.write(tone(sample, RATE / 10));
                out.flush();
                sample += RATE / 10;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up, or the station stopped.
        } finally {
            synchronized (this) {
                this.current--;
            }
            exchange.close();
        }
    }

    // PCM samples from the given station sample on, each in the pitch of the song it falls in.
    private static byte[] tone(long from, int count) {
        ByteBuffer pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (long n = from; n < from + count; n++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * PITCHES[song(n)] * n / RATE)));
        }
        return pcm.array();
    }

    // A WAV file: the 44-byte header for dataSize bytes of 16-bit mono PCM, then the given samples.
    private static byte[] wav(byte[] pcm, int dataSize) {
        ByteBuffer file = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        file.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize).put(pcm);
        return file.array();
    }
}
