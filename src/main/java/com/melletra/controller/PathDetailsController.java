/*
 * Drives the first installer screen, which collects an agent ID, an install directory and a public
 * IP. initialize runs environment checks in order (certificate import, host reachability, free
 * ports, sudo access); the first one that fails writes to lblHostError and disables Load Agent. It
 * also restores values kept in FXAgentUtility static state, so the fields refill when the user
 * returns to this screen. Load Agent runs a background task that looks up the ID on the remote
 * agent service, shows the returned data as the realm name, and enables or disables the rest of
 * the form. Next validates the fields, stores them in FXAgentUtility and a system property, then
 * swaps to the database details view.
 */
package com.melletra.controller;

import com.melletra.Utility.FXAgentUtility;
import com.melletra.dto.MessageDTO;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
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
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.utils.URIBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class
 *
 */
public class PathDetailsController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(PathDetailsController.class);

    @FXML
    private Label label;
    @FXML
    private AnchorPane anchorid;
    @FXML
    private TextField txtDbPath;
    @FXML
    private Label lblError;
    @FXML
    private TextField txtAgentId;
    @FXML
    private Button btnBrowse;
    @FXML
    private Button btnNext;
    @FXML
    private Button btnLoadAgent;
    @FXML
    private Label lblRealmName;
    /**
     * Any non-empty text here makes clickNextButton return without a message, so a failed
     * environment check blocks progress.
     */
    @FXML
    private Label lblHostError;
    @FXML
    private Label lblVersion;


    @FXML
    Image follettBanner;
    /**
     * Holds the most recent lookup task, which is replaced on every Load Agent click.
     */
    Task loadAgentTask;

    @FXML
    private ProgressIndicator progressIndicator;

    @FXML
    TextField txtIP;

    @FXML
    Button btnEditIP;



    private void setFXStageFixed(Stage primaryStage) {
        primaryStage.setMaximized(false);
        primaryStage.setFullScreen(false);
    }

    /**
     * Opens a directory chooser over this window; cancelling returns null and leaves the path
     * field unchanged.
     */
    @FXML
    private void handleButtonAction(ActionEvent event) {
        logger.info("Handle browse button");
        DirectoryChooser dir = new DirectoryChooser();
        // use to run the directory chooser in the stage
        Stage stage = (Stage) anchorid.getScene().getWindow();
        //Show directory dialog
        File selectedDir = dir.showDialog(stage);
        if (selectedDir != null) {
            txtDbPath.setText(selectedDir.getAbsolutePath());
        }

    }

    /**
     * Validation runs in a fixed order, and the first check that fails sets lblError and returns.
     * Nothing is stored until every check has passed.
     */
    @FXML
    public void clickNextButton(ActionEvent event) throws IOException {
        logger.info("Handle Next button");

        lblError.setText("");
        if (FXAgentUtility.IsNullOrEmpty(txtAgentId.getText())) {
            lblError.setText("Insert AgentId");
            return;
        }
        if (FXAgentUtility.IsNullOrEmpty(txtDbPath.getText())) {
            lblError.setText("Select installation directory");
            return;
        }

        if (null != lblHostError && !FXAgentUtility.IsNullOrEmpty(lblHostError.getText())) {
            return;
        }

        if(null != txtIP &&  FXAgentUtility.IsNullOrEmpty(txtIP.getText()))
        {
            lblError.setText("Public IP must not be empty");
            return;
        }
        // checkInsDir decides validity; the message tells the user the path must be a writable
        // directory.
        if (!FXAgentUtility.checkInsDir(txtDbPath.getText())) {
            lblError.setText("Please enter a valid directory. \nInput path must be a directory with write permission");
            return;
        }
        // InetAddressValidator accepts IPv4 and IPv6 literals. The text is trimmed first, so
        // surrounding spaces do not cause a rejection.
        InetAddressValidator validator = InetAddressValidator.getInstance();
        if(null != txtIP.getText()) {
            if (!validator.isValid(txtIP.getText().trim())) {
                lblError.setText("Please enter a valid IP");
                return;
            }
        }else{
            if(null == txtIP.getText() && Strings.isNullOrEmpty(txtIP.getText())) {
                lblError.setText("Please enter a valid IP");
                return;
            }
        }
        FXAgentUtility.setPublicIPAddress(txtIP.getText().trim());
        // The path is also set as a JVM-wide system property before the next view is loaded.
        System.setProperty("CONFIG_LOCATION_PATH", txtDbPath.getText().trim());
        FXAgentUtility.setAgentId(txtAgentId.getText().trim());
        FXAgentUtility.setInstallPathDetail(txtDbPath.getText().trim());
        // The realm name shown after Load Agent is saved as the customer name, which initialize
        // restores on return and uses to enable Next.
        FXAgentUtility.setCustomerName(lblRealmName.getText());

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


    /**
     * The IP field starts disabled, and only a Yes answer unlocks it; nothing in this class locks
     * it again.
     */
    @FXML
    public void btnEditIPClick(ActionEvent event) throws IOException {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirm IP Address");
        alert.setHeaderText("Do you really want to change IP Address?");
        ButtonType buttonTypeYes = new ButtonType("Yes");
        ButtonType buttonTypeNo = new ButtonType("No");
        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == buttonTypeYes) {
            txtIP.setDisable(false);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        try {

            logger.info("On initialize method");
            // The returned status string is compared with a fixed failure text just below.
            String certImpStatus = FXAgentUtility.importCrtInJDKSystem();

            btnLoadAgent.setDisable(false);
            logger.info("Certificate import status:" + certImpStatus);
            // Must run before the port map size is compared with PORTS_NEEDED further down.
            FXAgentUtility.populatePortNumber();
            // Because of the else-if chain, only the first failing check is reported and later
            // checks are skipped. For example, if the host is unreachable, ports and sudo access
            // are not checked.
            if ("UNABLE TO LOAD. EXCEPTION OCCUR".equalsIgnoreCase(certImpStatus)) {
                lblHostError.setText("Unable to import certificate. Please contact Acme admin");
                btnLoadAgent.setDisable(true);
            } else if (!FXAgentUtility.isHostAvailable("https://connectonce-agent.example/")) {
                lblHostError.setText("Could not connect to https://connectonce-agent.example/");
                logger.info("Unable to connect COV2_SERVER_HOST_URL");
                btnLoadAgent.setDisable(true);
            }else if(FXAgentUtility.getPortMap().size() != FXAgentUtility.PORTS_NEEDED) {
                lblHostError.setText("At least 6 ports need to be available within 8080-8099 range.");
                btnLoadAgent.setDisable(true);
            }else if(!FXAgentUtility.checkSudoAccess()) {
                lblHostError.setText("sudo access is required to proceed further");
                btnLoadAgent.setDisable(true);
            }

            try {

                // The version is read from the artifact's Maven metadata path. A failure here is
                // only logged, so lblVersion keeps whatever text it already had.
                FXAgentUtility.setAgentVersion(FXAgentUtility.getVersionOfTheArtifact("/META-INF/maven/com.melletra/agentInstaller/"));
                lblVersion.setText(FXAgentUtility.getAgentVersion());
                lblVersion.setTextAlignment(TextAlignment.RIGHT);
                logger.info("Running agent version." + FXAgentUtility.getAgentVersion());
            } catch (Exception e) {
                logger.error("", e);
            }

            Tooltip tooltip = new Tooltip();
            tooltip.setText("Please enter Agent Id and hit Load Agent");
            txtAgentId.setTooltip(tooltip);

            // Restores the values saved by clickNextButton, so coming back to this screen keeps
            // the earlier input.
            if (!FXAgentUtility.IsNullOrEmpty(FXAgentUtility.getAgentId())) {
                txtAgentId.setText(FXAgentUtility.getAgentId());
            }
            if (!FXAgentUtility.IsNullOrEmpty(FXAgentUtility.getInstallPathDetail())) {
                txtDbPath.setText(FXAgentUtility.getInstallPathDetail());
            }
            if (!FXAgentUtility.IsNullOrEmpty(FXAgentUtility.getCustomerName())) {
                lblRealmName.setText(FXAgentUtility.getCustomerName());
            }

            // Next starts disabled and is re-enabled only when a realm name is known and no host
            // error was recorded.
            btnNext.setDisable(true);
            // With no realm name yet, the directory controls stay locked until a successful Load
            // Agent enables them.
            if (null != lblRealmName && FXAgentUtility.IsNullOrEmpty(lblRealmName.getText())) {
                btnBrowse.setDisable(true);
                txtDbPath.setDisable(true);
            }
            if (null != lblRealmName && !FXAgentUtility.IsNullOrEmpty(lblRealmName.getText()) && null != lblHostError && FXAgentUtility.IsNullOrEmpty(lblHostError.getText())) {
                btnNext.setDisable(false);
            }
            progressIndicator.setVisible(false);


            txtIP.setText(FXAgentUtility.getPublicIP().trim());
            txtIP.setDisable(true);
            // Edit IP is enabled only when an agent ID is already stored from an earlier pass.
            if (!Strings.isNullOrEmpty(FXAgentUtility.getAgentId())) {
                btnEditIP.setDisable(false);
            } else {
                btnEditIP.setDisable(true);
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Runs the agent lookup off the JavaFX thread. Every outcome hides the indicator and writes
     * either the reply data or an error text to lblRealmName through Platform.runLater.
     */
    private Task loadAgentTask() {
        return new Task() {
            @Override
            protected Object call() throws Exception {
                try {
                    if (!Strings.isNullOrEmpty(txtAgentId.getText()) && !"".equalsIgnoreCase(txtAgentId.getText())) {
                        String agentId = txtAgentId.getText().trim();
                        logger.info("Agent ID: " + agentId);
                        // The URL embeds the trimmed agent ID and is passed to FXAgentUtility
                        // together with the stored API key and secret key.
                        URIBuilder uriBuilder = FXAgentUtility.getRequestedUrl(String.format(
                                "https://connectonce-agent.example/v1.0/agent/backflow/%s", agentId),
                                FXAgentUtility.getAgent_Api_Key(), FXAgentUtility.getAgent_Secret_Key());
                        HttpResponse httpResponse = FXAgentUtility.getRequestedResponseString(uriBuilder);
                        // The body is read and parsed as a MessageDTO before the status code is
                        // checked. A body that is not valid JSON throws here and ends in the catch
                        // block with the connection error text.
                        String responseString = FXAgentUtility.getStringValue(httpResponse.getEntity().getContent());
                        ObjectMapper mapper = new ObjectMapper();
                        MessageDTO messageDTO = mapper.readValue(responseString, MessageDTO.class);
                        if (null != httpResponse) {
                            if (null != httpResponse.getStatusLine() && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                // A 200 reply that is not SUCCESS, or that carries the "not found"
                                // text, counts as failure and keeps the controls disabled. Any
                                // other SUCCESS reply enables them.
                                if (FXAgentUtility.IsNullOrEmpty(responseString) || !messageDTO.getStatus().equalsIgnoreCase("SUCCESS") || "Agent Id not found in ConnectOnce System".equalsIgnoreCase(String.valueOf(messageDTO.getData()))) {
                                    setButtonEnableDisable(true);
                                } else {
                                    setButtonEnableDisable(false);
                                }
                                Platform.runLater(() -> {
                                    progressIndicator.progressProperty().unbind();
                                    progressIndicator.setProgress(0);
                                    progressIndicator.setVisible(false);
                                    // The reply data is shown as the realm name even when the
                                    // reply counted as a failure, for example when it carries the
                                    // not-found text.
                                    lblRealmName.setText(String.valueOf(messageDTO.getData()));
                                    lblRealmName.setVisible(true);
                                });
                            } else {
                                setButtonEnableDisable(true);
                                Platform.runLater(() -> {
                                    progressIndicator.progressProperty().unbind();
                                    progressIndicator.setProgress(0);
                                    progressIndicator.setVisible(false);
                                    lblRealmName.setText("Unable to connect Cov2 host server");
                                    logger.info("Http Response Status: " + httpResponse.getStatusLine().getStatusCode());

                                    lblRealmName.setVisible(true);
                                });
                            }
                        } else {
                            setButtonEnableDisable(true);
                            Platform.runLater(() -> {
                                progressIndicator.progressProperty().unbind();
                                progressIndicator.setProgress(0);
                                progressIndicator.setVisible(false);

                                lblRealmName.setText("Unable to connect Cov2 host server");
                                lblRealmName.setVisible(true);
                            });
                        }
                    } else {
                        setButtonEnableDisable(true);
                        Platform.runLater(() -> {
                            progressIndicator.progressProperty().unbind();
                            progressIndicator.setProgress(0);
                            progressIndicator.setVisible(false);

                            lblRealmName.setText("Please provide a valid agent ID");
                            lblRealmName.setVisible(true);
                        });
                    }
                } catch (Exception e) {
                    setButtonEnableDisable(true);
                    Platform.runLater(() -> {
                        progressIndicator.progressProperty().unbind();
                        progressIndicator.setProgress(0);
                        progressIndicator.setVisible(false);
                        lblRealmName.setText("Unable to connect Cov2 host server");
                        lblRealmName.setVisible(true);
                    });
                }

                // Nothing reads this value.
                return true;
            }
        };
    }


    /**
     * Clears the previous realm name and starts a new lookup. The indicator is bound to the task's
     * progress, which the task never updates, so it stays indeterminate until an outcome resets
     * it.
     */
    @FXML
    public void btnLoadAgentAction(ActionEvent event) throws IOException {
        progressIndicator.setProgress(0);
        progressIndicator.setVisible(true);
        lblRealmName.setText("");

        loadAgentTask = loadAgentTask();

        progressIndicator.progressProperty().unbind();
        progressIndicator.progressProperty().bind(loadAgentTask.progressProperty());
        new Thread(loadAgentTask).start();

    }

    /**
     * true disables the controls and false enables them, on the JavaFX thread.
     */
    private void setButtonEnableDisable(boolean disable) {
        // Callers invoke this before queuing their own runLater block, so the controls change
        // before the realm label is updated.
        Platform.runLater(() -> {
            btnNext.setDisable(disable);
            btnBrowse.setDisable(disable);
            txtDbPath.setDisable(disable);
            btnEditIP.setDisable(disable);
        });
    }

}
