/*
 * Offers two actions from a confirmation screen: reopening the database details view to edit the
 * configuration, or uninstalling the agent services after a Yes/No prompt. The uninstall runs as a
 * Task on a plain thread, first stopping active services and then uninstalling, and it pushes
 * every UI change back through Platform.runLater. The progress indicator is shown when the
 * uninstall click starts and is hidden again by each outcome: a No answer, a failed stop, a task
 * exception, or success. On success, confirming the information alert with OK closes the installer
 * window.
 */
package com.melletra.controller;

import com.melletra.Utility.FXAgentUtility;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditConfirmController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(EditConfirmController.class);

    @FXML
    Label lbError;
    @FXML
    Button btnEditConfiguration;
    @FXML
    private ProgressIndicator progressIndicator;

    Task uninstallTask;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        progressIndicator.setVisible(false);
    }

    /**
     * Called after each scene swap so the window leaves maximized and full-screen mode.
     */
    private void setFXStageFixed(Stage primaryStage) {
        primaryStage.setMaximized(false);
        primaryStage.setFullScreen(false);
    }

    private Task uninstallTask() {
        return new Task() {
            @Override
            protected Object call() throws Exception {
                // When stopping the services fails, uninstallService is never reached.
                if (!FXAgentUtility.stopAllActiveServices()) {

                    Platform.runLater(() -> {
                        lbError.setText("Problem in uninstalling services.");
                        progressIndicator.progressProperty().unbind();
                        progressIndicator.setProgress(0);
                        progressIndicator.setVisible(false);
                    });

                } else {
                    // If this throws, control goes to the setOnFailed handler set by the click
                    // method rather than to the success alert below.
                    FXAgentUtility.unInstallService();
                    Platform.runLater(() -> {
                        progressIndicator.progressProperty().unbind();
                        progressIndicator.setProgress(0);
                        progressIndicator.setVisible(false);

                        Alert alertInform = new Alert(Alert.AlertType.INFORMATION);
                        alertInform.setTitle("Install confirmation");
                        alertInform.setHeaderText("Services successfully uninstalled");
                        ButtonType buttonTypeClose = new ButtonType("OK");
                        Image image = new Image(getClass().getResource("/resources/success.jpg").toExternalForm());
                        ImageView imageView = new ImageView(image);
                        alertInform.setGraphic(imageView);
                        alertInform.getButtonTypes().setAll(buttonTypeClose);

                        Optional<ButtonType> result = alertInform.showAndWait();
                        // Only the OK result closes the window; any other result leaves it open.
                        if (result.isPresent() && result.get() == buttonTypeClose) {
                            Stage window = (Stage) btnEditConfiguration.getScene().getWindow();
                            window.close();
                        }
                    });
                }
                // Nothing reads this value, because the outcome is reported only through the UI
                // updates above.
                return true;
            }
        };
    }

    /**
     * Replaces the scene in the window that holds the clicked button with the dbDetails view
     * loaded from the classpath.
     */
    @FXML
    private void btnEditConfigurationAction(ActionEvent event) throws Exception {
        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setLocation(this.getClass().getClassLoader().getResource("com/melletra/views/dbDetails.fxml"));
        Parent content = fxmlLoader.load();
        Scene scene = new Scene(content);
        Stage window = (Stage) ((Node) event.getSource()).getScene().getWindow();
        window.setScene(scene);
        window.setTitle("Acme ConnectOnce Agent Installer");
        setFXStageFixed(window);
        window.show();
    }

    @FXML
    private void btnUnInstallAgentClick(ActionEvent event) throws Exception {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Uninstall confirmation");
        alert.setHeaderText("Do you really want to uninstall services?");

        ButtonType buttonTypeYes = new ButtonType("Yes");
        ButtonType buttonTypeNo = new ButtonType("No");

        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);

        // The indicator is shown before the question is answered, so the No branch below must hide
        // it again.
        progressIndicator.setProgress(0);
        progressIndicator.setVisible(true);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == buttonTypeYes) {

            // A new Task is built on each confirmed click because a Task instance can run only
            // once.
            uninstallTask = uninstallTask();
            // An exception in the task is logged and shown like a failed stop.
            uninstallTask.setOnFailed(failed -> {
                logger.error("", uninstallTask.getException());
                lbError.setText("Problem in uninstalling services.");
                progressIndicator.progressProperty().unbind();
                progressIndicator.setProgress(0);
                progressIndicator.setVisible(false);
            });

            progressIndicator.progressProperty().unbind();
            // The task never reports progress, so it stays at the Task's initial -1 and the
            // indicator spins until the task resets it or fails.
            progressIndicator.progressProperty().bind(uninstallTask.progressProperty());
            new Thread(uninstallTask).start();

        } else {
            progressIndicator.progressProperty().unbind();
            progressIndicator.setProgress(0);
            progressIndicator.setVisible(false);
        }
    }
}
