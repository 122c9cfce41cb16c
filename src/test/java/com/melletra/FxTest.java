/*
 * Base class for UI tests. It starts the JavaFX toolkit before the tests and hides every window
 * after each one. Its helpers run code on the FX thread and either wait for the result or post it
 * without waiting. Tests open a view with open, act through onFx or later, and poll with waitFor
 * until the UI reaches the expected state.
 */
package com.melletra;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs the views on the JavaFX thread, loaded by the FXML loader as Main loads them.
 */
public abstract class FxTest {

    protected Stage stage;

    @BeforeAll
    static void startToolkit() {
        // With implicit exit off, hiding the last window after a test does not shut the toolkit
        // down for the next test.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            // Copying to an array first matters because hiding a window removes it from the live
            // list being walked.
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                window.hide();
            }
            return null;
        });
    }

    protected Parent open(String view) throws Exception {
        return onFx(() -> {
            stage = new Stage();
            // The view is loaded relative to Main's class from views/, exactly as Main loads it.
            stage.setScene(new Scene(FXMLLoader.load(Main.class.getResource("views/" + view))));
            stage.show();
            return stage.getScene().getRoot();
        });
    }

    protected static <T> T onFx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        // The test thread blocks for up to 20 seconds. A failure inside the action comes back as
        // an ExecutionException, and running out of time throws TimeoutException.
        return task.get(20, TimeUnit.SECONDS);
    }

    /** For actions that wait on a dialog. */
    protected static void later(Runnable action) {
        // This returns at once, so the test thread can go on to answer a dialog that the action
        // shows and waits on; onFx would block until the dialog closed.
        Platform.runLater(action);
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked on the FX thread every 100 ms, with a 20-second limit.
        long end = System.currentTimeMillis() + 20000;
        while (!onFx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(100);
        }
    }

    /** Presses the button with this text in the dialog that is showing. */
    protected static void answerDialog(String text) throws Exception {
        // The dialog opens on the FX thread at some later point, so its button is awaited before
        // it is fired.
        waitFor(() -> dialogButton(text) != null);
        onFx(() -> {
            dialogButton(text).fire();
            return null;
        });
    }

    private static Button dialogButton(String text) {
        for (Window window : Window.getWindows()) {
            // A dialog window is recognised by a DialogPane scene root, and its buttons are
            // matched by their displayed text, first match first.
            if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                DialogPane pane = (DialogPane) window.getScene().getRoot();
                for (ButtonType type : pane.getButtonTypes()) {
                    if (type.getText().equals(text)) {
                        return (Button) pane.lookupButton(type);
                    }
                }
            }
        }
        return null;
    }
}
