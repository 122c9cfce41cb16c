/*
 * Tests the edit/uninstall view with a real service. Before each test, a script from stubs/ is
 * copied into /etc/init.d, registered and started, and then the view is opened. Afterwards the
 * service is stopped and both scripts are removed, including the second one that one test adds.
 */
package com.melletra.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melletra.FxTest;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Installs and starts the agent stand-in from stubs/ as the service connectonce-agent.
 */
class EditConfirmControllerTest extends FxTest {

    private static final File SCRIPT = new File("/etc/init.d/connectonce-agent");
    private static final File PID_FILE = new File("/run/connectonce-agent.pid");
    private Parent view;

    static void sh(String command) throws Exception {
        // Running through sh -c lets one string chain commands with && and ;. The exit status is
        // ignored.
        new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
    }

    @BeforeEach
    void installAgent() throws Exception {
        sh("cp stubs/connectonce-agent /etc/init.d/ && update-rc.d connectonce-agent defaults && service connectonce-agent start");
        view = open("editConfirm.fxml");
    }

    @AfterEach
    void removeAgent() throws Exception {
        // Semicolons let each cleanup step run even when an earlier one fails, such as stopping a
        // service the test already removed.
        sh("service connectonce-agent stop; update-rc.d -f connectonce-agent remove; rm -f /etc/init.d/connectonce-agent /etc/init.d/connectonce-stuck");
    }

    private void uninstall(String answer) throws Exception {
        // The button is found by its text and fired through later, because it opens a confirmation
        // dialog that waits for an answer.
        later(() -> view.lookupAll(".button").stream().map(Button.class::cast)
                .filter(button -> "Uninstall agent".equals(button.getText())).findFirst().get().fire());
        answerDialog(answer);
    }

    @Test
    void editConfigurationOpensDbDetailsInTheSameWindow() throws Exception {
        onFx(() -> {
            ((Button) view.lookup("#btnEditConfiguration")).fire();
            return null;
        });
        assertTrue(onFx(() -> stage.isShowing() && stage.getScene().getRoot() instanceof TableView));
    }

    @Test
    void uninstallStopsAndRemovesTheServicesOnlyOnYes() throws Exception {
        uninstall("No");
        assertFalse(onFx(() -> view.lookup("#progressIndicator").isVisible()));
        // After No, the script and pid file remain, so nothing was stopped or removed.
        assertTrue(SCRIPT.exists() && PID_FILE.exists());

        uninstall("Yes");
        // After Yes, a result dialog appears; pressing OK is followed by the window closing.
        answerDialog("OK");
        assertFalse(SCRIPT.exists() || PID_FILE.exists());
        waitFor(() -> !stage.isShowing());
    }

    @Test
    void aServiceThatWillNotStopIsNotUninstalled() throws Exception {
        File stuck = new File("/etc/init.d/connectonce-stuck");
        // This script exits 0 for status and 1 for anything else, so stopAllActiveServices sees it
        // as active but cannot stop it.
        Files.writeString(stuck.toPath(), "#!/bin/sh\n[ \"$1\" = status ] || exit 1\n");
        stuck.setExecutable(true);
        uninstall("Yes");
        waitFor(() -> "Problem in uninstalling services.".equals(((Label) view.lookup("#lbError")).getText()));
        // One failed stop blocks removal of every service, including the one that stopped.
        assertTrue(SCRIPT.exists() && stuck.exists());
    }
}
