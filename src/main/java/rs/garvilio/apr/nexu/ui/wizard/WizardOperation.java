/*
 * The handoff is a semaphore with no initial permits. signalEnd stores the outcome and then
 * releases one permit, which lets the waiting worker read operationResult. Calling runFXandWait
 * from the FX thread would block the very thread that has to run the posted work.
 */
package rs.garvilio.apr.nexu.ui.wizard;

import java.util.Map;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.Pane;

/**
 * One step of a wizard. RunOperation runs on a worker thread and hands GUI work to the FX thread
 * with runFXandWait, which waits for the step's GUI to call signalEnd.
 */
public abstract class WizardOperation<T> {

	public enum OperationOutcome {
		NEXT,
		PREVOUS
	}

	protected Map<String, Object> wizzardSettings;
	/**
	 * Volatile because it is written on the FX thread and read on the worker.
	 */
	protected volatile OperationOutcome operationResult;
	protected Pane guiPane;
	private String title;
	private final BooleanProperty workingProperty = new SimpleBooleanProperty(false);
	private final Semaphore endSignal = new Semaphore(0);

	public abstract OperationOutcome RunOperation() throws Exception;

	public abstract Pane getGuiPane();

	/**
	 * Runs r on the FX application thread, then waits until signalEnd is called, by r itself or
	 * later by the GUI. A signalEnd from before this call does not count.
	 */
	protected void runFXandWait(Runnable r) throws InterruptedException {
		// Without this, a permit left from an earlier signalEnd would let acquire return at once
		// with a stale outcome.
		endSignal.drainPermits();
		Platform.runLater(r);
		endSignal.acquire();
	}

	public void signalEnd(OperationOutcome outcome) {
		// Written before the release, so the woken worker sees this outcome.
		operationResult = outcome;
		endSignal.release();
	}

	public void setWizzardSettings(Map<String, Object> wizzardSettings) {
		this.wizzardSettings = wizzardSettings;
	}

	public void setGuiPane(Pane guiPane) {
		this.guiPane = guiPane;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public BooleanProperty getWorkingProperty() {
		return workingProperty;
	}
}
