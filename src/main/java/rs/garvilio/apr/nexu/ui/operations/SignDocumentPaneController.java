/*
 * A JavaFX controller for the signing pane that localizes its labels and offers the PDF
 * signature-image choices. It exposes the buttons, status label and image box to
 * SignDocumentOperation, which wires the buttons and drives the status and enabled states. The
 * operation reads the image choices through isImageEnabled, getSelectedImagePosition and
 * getSelectedImageTextIndex after locking the box.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.PDFImageSimplePosition;
import rs.garvilio.apr.nexu.model.PDFImageSimplePosition.SimpleImagePosition;
import rs.garvilio.apr.nexu.util.PDFSignatureImageParametersBuilder;

public class SignDocumentPaneController implements Initializable {

	@FXML
    Label statusLabel;
	
	@FXML
    Button continueButton;
    
	@FXML
    Button backButton;
	
	@FXML
	VBox imageParametersBox;
	
	@FXML
	CheckBox signatureEnabledCheckbox;
	
	@FXML
	Label imagePositionLabel;
	
	@FXML
	ComboBox<PDFImageSimplePosition> imagePositionCombo;
	
	@FXML
	Label imageTextLabel;
	
	@FXML
	ComboBox<String> imageTextCombo;
	
	public SignDocumentPaneController() {
		
	}
	
	public void initialize(URL location, ResourceBundle resources) {
		continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));
		backButton.setText(GlobalRBundle.getBundle().getString("button.label.back"));
		signatureEnabledCheckbox.setText(
				GlobalRBundle.getBundle().getString("wizard.operation.sign.image.checkbox"));
		imagePositionLabel.setText(
				GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.label"));
		imageTextLabel.setText(
				GlobalRBundle.getBundle().getString("wizard.operation.sign.image.text.label"));
		// Four fixed positions. The first, top right, is preselected, so a position is chosen even
		// if the user never opens the combo.
		imagePositionCombo.getItems().addAll(new PDFImageSimplePosition[] {
				new PDFImageSimplePosition(
						SimpleImagePosition.TOP_RIGHT, 
						GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.topRight")),
				new PDFImageSimplePosition(
						SimpleImagePosition.TOP_LEFT,
						GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.topLeft")),
				new PDFImageSimplePosition(
						SimpleImagePosition.BOTTOM_RIGHT,
						GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.bottomRight")),
				new PDFImageSimplePosition(
						SimpleImagePosition.BOTTOM_LEFT,
						GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.bottomLeft")),
		});
		imagePositionCombo.getSelectionModel().selectFirst();
		// Items are added in list order, so the selected index is the position in
		// PDFSignatureImageHeadingList that the operation passes to the image builder. If that
		// list is empty, nothing is selected and the index is -1.
		imageTextCombo.getItems().addAll(
				PDFSignatureImageParametersBuilder.PDFSignatureImageHeadingList);
		imageTextCombo.getSelectionModel().selectFirst();
	}
	
	public boolean isImageEnabled() {
		return signatureEnabledCheckbox.isSelected();
	}
	
	public PDFImageSimplePosition getSelectedImagePosition() {
		return imagePositionCombo.getValue();
	}
	
	public String getSelectedImageText() {
		return imageTextCombo.getValue();
	}
	
	public int getSelectedImageTextIndex() {
		return imageTextCombo.getSelectionModel().getSelectedIndex();
	}
	
	public void SetDisableImageBox(boolean disabled) {
		imageParametersBox.setDisable(disabled);
	}
	
	public void SetImageBoxVisible(boolean isVisible) {
		imageParametersBox.setVisible(isVisible);
	}
	
    public Button getContinueButton() {
		return continueButton;
	}

	public Button getBackButton() {
		return backButton;
	}

	/**
	 * Removes the error style, so a normal message shown after an error does not keep the error
	 * styling.
	 */
	public void setStatusText(String status) {
		statusLabel.getStyleClass().remove("status-error");
		statusLabel.setText(status);
    }
    
	/**
	 * A style class list allows repeats, so the contains check stops the class from being added
	 * again on each error.
	 */
	public void setErrorStatus(String status) {
		if (!statusLabel.getStyleClass().contains("status-error"))
			statusLabel.getStyleClass().add("status-error");
		statusLabel.setText(status);
    }
}
