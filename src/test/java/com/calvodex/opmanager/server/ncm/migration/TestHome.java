/*
 * Gives each test its own program home and database. The constructor copies the stubs/home tree
 * into a new temporary directory and loads conf/database_params.conf. It then calls useDatabase,
 * which recreates the named database, rewrites the url line of the file and initialises
 * persistence from that conf folder. Afterwards sql and rows reach the database directly over
 * JDBC. run starts the program in a child JVM and startInProcess starts it in this one, both on
 * this home. migration and log point into the home's output.
 */
package com.calvodex.opmanager.server.ncm.migration;

import com.adventnet.persistence.PersistenceInitializer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** A copy of stubs/home whose database_params.conf points at a fresh database of the stand-in schema. */
final class TestHome {

    final Path home;
    /**
     * The loaded database settings; after useDatabase its url is the test database, which
     * connect() uses.
     */
    private final Properties conf = new Properties();

    TestHome(String name) throws Exception {
        home = Files.createTempDirectory("ncmhome");
        Path source = Paths.get("stubs", "home");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists each directory before its contents, so directories exist before
            // their files are copied. REPLACE_EXISTING lets the source root replace the empty
            // temporary directory.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, home.resolve(source.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try (java.io.Reader in = Files.newBufferedReader(confFile())) {
            conf.load(in);
        }
        useDatabase(name);
    }

    private Path confFile() {
        return home.resolve("conf").resolve("database_params.conf");
    }

    /** Creates the database afresh, points database_params.conf at it and creates the schema in it. */
    void useDatabase(String name) throws Exception {
        // Connects through the url still in conf as an administrative session. WITH (FORCE) is
        // PostgreSQL syntax that also ends sessions still open on the old database so it can be
        // dropped.
        try (Connection admin = connect(conf.getProperty("url")); Statement st = admin.createStatement()) {
            st.executeUpdate("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
            st.executeUpdate("CREATE DATABASE " + name);
        }
        // Replaces the last path segment and any query, so ".../old?x=1" becomes
        // ".../ncm_backup_seeded" and the query is dropped.
        String url = conf.getProperty("url").replaceAll("/[^/?]+(\\?.*)?$", "/" + name);
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(confFile())) {
            // Only lines starting exactly "url=" are rewritten. The file must change because the
            // child JVM of run reads the settings from it.
            lines.add(line.startsWith("url=") ? "url=" + url : line);
        }
        Files.write(confFile(), lines);
        conf.setProperty("url", url);
        // Runs after the rewrite, so the conf folder it is given already names the new database.
        PersistenceInitializer.initializeDB(home.resolve("conf") + File.separator);
        PersistenceInitializer.initializeMickey(false);
    }

    private Connection connect(String url) throws Exception {
        return DriverManager.getConnection(url, conf.getProperty("username"), conf.getProperty("password"));
    }

    Connection connect() throws Exception {
        return connect(conf.getProperty("url"));
    }

    void sql(String... statements) throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // Executes the statements in order on one connection; the first failure stops the
            // rest.
            for (String s : statements) {
                st.executeUpdate(s);
            }
        }
    }

    /** The rows of the query, each as its columns' text joined by "|". */
    List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // StringBuilder.append writes a SQL NULL as the text "null", so a row (1,
                    // NULL) reads "1|null".
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Runs the program as its users do, main in a child JVM, and returns what it printed. */
    String run(String task) throws Exception {
        // These paths are relative to the working directory of the test run.
        String cp = "target/classes" + File.pathSeparator + "target/lib/*";
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dserver.home=" + home, "-cp", cp, NCMDataMigrationImpl.class.getName(), task).redirectErrorStream(true);
        Process p = pb.start();
        // stderr is merged into stdout. Reading to the end blocks until the child closes its
        // output, so the timeout only matters for a child that closes it and keeps running.
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(10, TimeUnit.MINUTES)) {
            p.destroyForcibly();
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /** Sets a static field of the program, as a run sets it before the step that reads it. */
    static void setStatic(String field, Object value) throws Exception {
        // The field must be declared on NCMDataMigrationImpl itself, and passing null works
        // because it is static.
        java.lang.reflect.Field f = NCMDataMigrationImpl.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The program in this JVM on this home, with the database settings read. */
    NCMDataMigrationImpl startInProcess() throws Exception {
        // The property stays set for the rest of this JVM, matching the -Dserver.home that run
        // passes to the child.
        System.setProperty("server.home", home.toString());
        NCMDataMigrationImpl impl = new NCMDataMigrationImpl();
        setStatic("dbProps", impl.getDBProps());
        return impl;
    }

    Path migration(String name) {
        return home.resolve("ncmmigration").resolve(name);
    }

    String log() throws Exception {
        // Reads the whole log, which must exist once the program has run.
        return new String(Files.readAllBytes(home.resolve("logs").resolve("NCMUpgrade.txt")), StandardCharsets.UTF_8);
    }
}
