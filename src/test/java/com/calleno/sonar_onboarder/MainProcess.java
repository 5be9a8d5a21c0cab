/*
 * Launches Main in a child JVM with the test class path, the given JVM flags and arguments, and an
 * environment stripped of inherited AWS_ variables. It writes all standard input at once, closes
 * it, and collects the merged output in a temp file. The trigger overload polls that file and runs
 * an action once the trigger text appears. The result carries the exit code and the full output.
 */
package com.calleno.sonar_onboarder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts the onboarder as a user does: a new JVM running Main, answers on standard input. */
final class MainProcess {
    final int exitCode;
    final String output;

    private MainProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    static MainProcess run(Map<String, String> env, List<String> jvmFlags, String stdin, String... args)
            throws IOException, InterruptedException {
        return run(env, jvmFlags, stdin, null, null, args);
    }

    /** As run, and does what a user would do by hand once the output shows the trigger line. */
    static MainProcess run(Map<String, String> env, List<String> jvmFlags, String stdin, String trigger, Runnable action,
                           String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(jvmFlags);
        command.add("-cp");
        // Surefire's test class path when present, else this JVM's own class path.
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add(Main.class.getName());
        command.addAll(List.of(args));
        // Output goes to a file, not a pipe, so the child cannot block on a full buffer and the
        // file can be reread while the child runs.
        File out = File.createTempFile("onboarder", ".out");
        out.deleteOnExit();
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out);
        // Inherited AWS_ variables are removed first so the child sees only what the test passes;
        // MainUsageTest passes none.
        builder.environment().keySet().removeIf(name -> name.startsWith("AWS_"));
        builder.environment().putAll(env);
        Process process = builder.start();
        // Closing the stream after the answers gives the child end of input once they are used up.
        try (OutputStream in = process.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // Rereads the whole file every 200 ms until the trigger shows or the child exits.
        while (trigger != null && process.isAlive() && !Files.readString(out.toPath()).contains(trigger)) {
            Thread.sleep(200);
        }
        if (trigger != null && process.isAlive()) {
            action.run();
        }
        // Waits at most ten minutes, then kills the child.
        if (!process.waitFor(10, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        return new MainProcess(process.exitValue(), Files.readString(out.toPath()));
    }
}
