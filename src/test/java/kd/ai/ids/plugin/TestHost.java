package kd.ai.ids.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

import stubs.host.Runner;

/** Test helper: one fresh host data dir per test run; steps run through the host runner as ./run runs them. */
public final class TestHost {

    static {
        FileUtils.deleteQuietly(new File(System.getProperty("host.data.dir", "target/test-data")));
    }

    private TestHost() {
    }

    public static String run(String... steps) {
        return Runner.exec(steps);
    }

    /** Writes a file the test made into a temp folder and returns its absolute path (for `upload PANEL=FILE`). */
    public static String file(String name, String content) {
        try {
            File dir = Files.createTempDirectory("ids-test").toFile();
            File f = new File(dir, name);
            FileUtils.writeStringToFile(f, content, StandardCharsets.UTF_8);
            return f.getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
