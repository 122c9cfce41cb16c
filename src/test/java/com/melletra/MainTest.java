/*
 * Checks that Main picks the edit view when an agent init script is present. It copies one into
 * /etc/init.d, runs main, and polls for the titled window holding the edit button. The finally
 * block deletes the script even when the check fails.
 */
package com.melletra;

import static com.melletra.FxTest.waitFor;

import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startOpensTheEditViewWhereTheAgentIsInstalled() throws Exception {
        new ProcessBuilder("cp", "stubs/connectonce-agent", "/etc/init.d/").inheritIO().start().waitFor();
        try {
            Main.main(new String[0]);
            waitFor(() -> Window.getWindows().stream().anyMatch(window -> window.isShowing()
                    && "Acme ConnectOnce Agent Installer".equals(((Stage) window).getTitle())
                    && window.getScene().getRoot().lookup("#btnEditConfiguration") != null));
        } finally {
            new ProcessBuilder("rm", "-f", "/etc/init.d/connectonce-agent").inheritIO().start().waitFor();
        }
    }
}
