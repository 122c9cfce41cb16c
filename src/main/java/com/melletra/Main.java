package com.melletra;

import com.melletra.Utility.FXAgentUtility;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Opens the installer window: the edit/uninstall view where the agent's services are installed,
 * else the path-details view. It starts the JavaFX toolkit itself, so it runs from the plain jar.
 */
public class Main {

    public static void main(String[] args) {
        Platform.startup(() -> {
            String view = FXAgentUtility.getAgentServices().isEmpty() ? "pathDetails.fxml" : "editConfirm.fxml";
            try {
                Stage stage = new Stage();
                stage.setScene(new Scene(FXMLLoader.load(Main.class.getResource("views/" + view))));
                stage.setTitle("Acme ConnectOnce Agent Installer");
                stage.show();
            } catch (Exception e) {
                e.printStackTrace();
                Platform.exit();
            }
        });
    }
}
