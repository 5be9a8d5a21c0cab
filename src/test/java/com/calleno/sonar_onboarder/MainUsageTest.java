/*
 * Runs Main in a child JVM with bad input and checks that it prints the reason and exits with 255,
 * which is how the parent sees an exit code of -1.
 */
package com.calleno.sonar_onboarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MainUsageTest {

    @Test
    void tooFewArgumentsPrintUsageAndExitMinusOne() throws Exception {
        // Five arguments, too few for the usage printed below.
        MainProcess run = MainProcess.run(Map.of(), List.of(), "", "arn:aws:rds:us-east-1:111111111111:db:a", "127.0.0.1", "token", "gw", "user");
        assertEquals(255, run.exitCode);
        assertTrue(run.output.contains("Invalid Arguments. Should be:"), run.output);
        assertTrue(run.output.contains("[ARN] [HUB IP] [HUB Token] [GW ID] [DB Username] [DB Password] [Access key] [Secret key]"));
    }

    @Test
    void unknownAuthAnswerEndsWithMinusOne() throws Exception {
        // With no arguments the auth prompt is read, and 7 is not an accepted choice.
        MainProcess run = MainProcess.run(Map.of(), List.of(), "7\n");
        assertEquals(255, run.exitCode);
        assertTrue(run.output.contains("Invalid authentication"), run.output);
    }
}
