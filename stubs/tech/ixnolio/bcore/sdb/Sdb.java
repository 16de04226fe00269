/*
 * Stand-in for the maker's SequoiaDB client, whose server cannot be had here: it connects to
 * nothing, and metaAdd appends each document as one JSON line to sdb/<cs>.<cl>.json under the
 * working directory.
 */
package tech.ixnolio.bcore.sdb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import tech.ixnolio.qson.JSONObject;

public class Sdb {

    public Sdb(String address, String user, String password) {
    }

    public synchronized void metaAdd(String cs, String cl, JSONObject doc) throws IOException {
        Path dir = Files.createDirectories(Paths.get("sdb"));
        Files.write(dir.resolve(cs + "." + cl + ".json"), (doc.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
