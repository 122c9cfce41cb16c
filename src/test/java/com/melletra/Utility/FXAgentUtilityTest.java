/*
 * Tests the install-directory check and the free-port scan.
 */
package com.melletra.Utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FXAgentUtilityTest {

    @Test
    void installDirectoryMustBeAnExistingDirectory() throws IOException {
        File dir = Files.createTempDirectory("install").toFile();
        assertTrue(FXAgentUtility.checkInsDir(dir.getPath()));
        assertFalse(FXAgentUtility.checkInsDir(new File(dir, "missing").getPath()));
        // A regular file fails because it is not a directory, even though it is writable.
        assertFalse(FXAgentUtility.checkInsDir(Files.createTempFile(dir.toPath(), "file", "").toString()));
    }

    @Test
    void portScanSkipsABoundPort() throws IOException {
        FXAgentUtility.populatePortNumber();
        // The first scan's lowest free port is then held bound during a second scan, which must
        // skip it.
        int first = FXAgentUtility.getPortMap().get(1);
        try (ServerSocket taken = new ServerSocket(first)) {
            FXAgentUtility.populatePortNumber();
        }
        assertEquals(6, FXAgentUtility.getPortMap().size());
        assertFalse(FXAgentUtility.getPortMap().containsValue(first));
        // The second scan must find six ports, all above the held one. This relies on the ports
        // below it, which were busy in the first scan, still being busy.
        assertTrue(FXAgentUtility.getPortMap().values().stream().allMatch(port -> port > first && port <= 8099));
    }
}
