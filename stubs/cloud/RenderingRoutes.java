/*
 * Stand-in for the rendering requests of the cloud web service (CloudRenderingService's marker scenes
 * and media elements), added to CloudServer's routes and answered from its data folder:
 *   scenes/<markerId>/<patternCode>.json  the scene JSON {id, noMediaElements, engineVersion, scriptContent, linkedContent}
 *   media/<mediaId>                       the media file, downloaded through /download
 * A scene may be cached when its marker file (markers/<markerId>.json) says cacheEnabled.
 */
package com.bradavan.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RenderingRoutes {
    private RenderingRoutes() {
    }

    static CloudServer register(CloudServer server) {
        server.routeData("/scenes/get", (p, x) -> scenes(server, p));
        server.routeData("/media/get", (p, x) -> media(server, p.get("id"), x));
        return server;
    }

    /** The scene of the marker for the pattern code, when there is one and it is the one asked (any for an empty sceneId). */
    private static List<Object> scenes(CloudServer server, Map<String, String> params) throws IOException {
        String markerId = params.get("markerId"), sceneId = params.getOrDefault("sceneId", "");
        String path = "scenes/" + markerId + "/" + params.get("patternCode") + ".json";
        List<Object> result = new ArrayList<>();
        File file = new File(server.dataDir, path);
        if (!file.exists()) return result;
        Map<String, Object> scene = server.read(path);
        if (!sceneId.isEmpty() && !sceneId.equals(scene.get("id"))) return result;
        boolean markerFile = new File(server.dataDir, "markers/" + markerId + ".json").exists();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("patternCode", Long.valueOf(params.get("patternCode")));
        item.put("cacheEnabled", markerFile && Boolean.TRUE.equals(server.read("markers/" + markerId + ".json").get("cacheEnabled")));
        item.put("updateDate", Instant.ofEpochMilli(file.lastModified()).toString());
        item.put("scene", scene);
        result.add(item);
        return result;
    }

    /** The media file's SHA-256, date and download URL on this server; null when the file is gone. */
    private static Object media(CloudServer server, String id, HttpExchange x) throws Exception {
        String path = "media/" + id;
        File file = new File(server.dataDir, path);
        if (!file.isFile()) return null;
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(server.bytes(path))) hash.append(String.format("%02x", b));
        Map<String, Object> media = new LinkedHashMap<>();
        media.put("fileUrl", "http://" + x.getRequestHeaders().getFirst("Host") + "/download?gettype=download&file=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
        media.put("fileHash", hash.toString());
        media.put("updateDate", Instant.ofEpochMilli(file.lastModified()).toString());
        return media;
    }
}
