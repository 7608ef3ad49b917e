// Stand-in for the BI engine's harness file domain: the files of a session's workspace folder.
package com.kingdee.abi.ai.harness.domain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.kingdee.abi.ai.harness.oc.OpenCodeDirectoryResolver;

public class HarnessFileDomain {

    public List<Map<String, Object>> listFileStatus(String sessionId) throws IOException {
        Path root = Paths.get(OpenCodeDirectoryResolver.resolve(sessionId));
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).sorted().map(file -> {
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("path", root.relativize(file).toString().replace('\\', '/'));
                try {
                    status.put("size", Files.size(file));
                    status.put("modified", Files.getLastModifiedTime(file).toMillis());
                } catch (IOException e) {
                    status.put("error", e.getMessage());
                }
                return status;
            }).collect(Collectors.toList());
        }
    }

    /** The text of a file of the workspace; IllegalArgumentException for a path outside it or no file. */
    public Map<String, Object> readFileContent(String sessionId, String filePath) throws IOException {
        if (filePath == null || filePath.trim().isEmpty()) {
            throw new IllegalArgumentException("filePath is required");
        }
        Path root = Paths.get(OpenCodeDirectoryResolver.resolve(sessionId)).normalize();
        Path file = root.resolve(filePath).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            throw new IllegalArgumentException("file not found in the session workspace: " + filePath);
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("path", filePath);
        content.put("content", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        return content;
    }
}
