/*
 * Drives the unlock dialog through its Swing components, which are read by reflection from private
 * fields of DiagUnlockApp, and checks PIN entry, cancel and fingerprint unlock. Each test stores
 * the PIN and tag settings before building the dialog, then shows it and waits until it is showing
 * and published as DiagUnlockApp.INSTANCE, the slot that the listener from
 * Main.startIdentification reads. Clicks and text changes go through EventQueue so that components
 * are touched on the event thread. Waits poll with Scans.await every 50 ms for up to 30 s.
 */
package com.obnoto.fingerprintdesktopclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnoto.fingerprintdesktopclient.pojo.AttendanceId;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

class DiagUnlockAppTest {

    @Test
    void rightPinUnlocksByEnterAndWrongPinShowsError() throws Exception {
        DiagUnlockApp dialog = open("1234", "");
        JPasswordField pin = component(dialog, "tfPin");
        JButton unlock = component(dialog, "btnUnlock");

        EventQueue.invokeAndWait(() -> pin.setText("9999"));
        // The click is queued rather than awaited: the error it raises is a modal dialog, so
        // invokeAndWait would not return until that dialog closed.
        EventQueue.invokeLater(unlock::doClick);
        Scans.await(() -> errorDialog() != null);
        JDialog error = errorDialog();
        // The option pane is the first component of the error dialog's content pane, and its
        // message is the text that was shown.
        assertEquals("Error: PIN incorrect", ((JOptionPane) error.getContentPane().getComponent(0)).getMessage());
        EventQueue.invokeAndWait(error::dispose);
        assertTrue(dialog.isShowing());

        EventQueue.invokeAndWait(() -> {
            pin.setText("1234");
            // The key press is dispatched straight to the field, so Enter in the PIN field must
            // submit just as the button does.
            pin.dispatchEvent(new KeyEvent(pin, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
        // Once unlocked, the dialog is disposed and INSTANCE goes back to null, so Main's listener
        // stops forwarding scans to it.
        Scans.await(() -> !dialog.isDisplayable());
        assertTrue(dialog.wasUnlocked());
        assertEquals(null, DiagUnlockApp.INSTANCE);
    }

    @Test
    void withoutPinAndTagOnlyCancelCloses() throws Exception {
        DiagUnlockApp dialog = open("", "");
        JLabel status = component(dialog, "readerStatus");
        assertFalse(status.isVisible());
        FingerprintEvent event = new FingerprintEvent();
        event.setSuccess(true);
        event.setPerformedTask(FingerprintTaskType.SEARCH_FINGERPRINT);
        event.setData(Collections.singletonMap("fingerprint", new AttendanceId("1", "1", "Ann", "")));
        dialog.fingerprintScanned(event);

        EventQueue.invokeAndWait(((JButton) component(dialog, "btnUnlock"))::doClick);
        // An empty task queued after the click runs only after anything that the click posted, so
        // a dispose or an error dialog would already be visible here.
        EventQueue.invokeAndWait(() -> { });
        assertTrue(dialog.isShowing());
        assertEquals(null, errorDialog());

        EventQueue.invokeAndWait(((JButton) component(dialog, "btnCancel"))::doClick);
        assertFalse(dialog.isDisplayable());
        assertFalse(dialog.wasUnlocked());
    }

    @Test
    void fingerprintOfPersonWithTagUnlocks() throws Exception {
        Path scans = Scans.setUp();
        // Templates are captured before identification starts, because Scans.template reads from
        // the same scans folder and needs no operation capturing meanwhile.
        FingerprintGallery.get().overrideFingerprints(List.of(
                new AttendanceId(FingerprintGallery.ATTENDANCE_ID_PREFIX + Scans.template(scans, 11), "1", "Ann", "desk,door"),
                new AttendanceId(FingerprintGallery.ATTENDANCE_ID_PREFIX + Scans.template(scans, 12), "2", "Bob", "desk")));
        IdentifyOperation identifyOperation = Main.startIdentification(UareUManager.get().openReader());
        DiagUnlockApp dialog = open("1234", "door");
        JLabel status = component(dialog, "readerStatus");
        assertEquals("Scan your finger", status.getText());

        Scans.drop(scans, Scans.finger(12, 3));
        Scans.await(() -> status.getText().equals("Bob, does not have tag: door"));
        Scans.drop(scans, Scans.finger(13, 3));
        Scans.await(() -> status.getText().equals("Error: Unknown fingerprint. Scan your finger"));
        Scans.drop(scans, Scans.blank());
        Scans.await(() -> status.getText().equals("Error: Insufficient fingerprint quality. Scan your finger"));
        assertFalse(dialog.wasUnlocked());
        Scans.drop(scans, Scans.finger(11, 3));
        Scans.await(() -> !dialog.isDisplayable());
        assertTrue(dialog.wasUnlocked());
        // The listener is added only after the unlock; interrupting must still yield a final event
        // whose upcoming task is OPERATION_END, and waiting up to 60 s for it lets the test end
        // only after the operation has ended.
        CompletableFuture<FingerprintEvent> end = new CompletableFuture<>();
        identifyOperation.addProgressListener(event -> {
            if (event.getUpcommingTask() == FingerprintTaskType.OPERATION_END) {
                end.complete(event);
            }
        });
        identifyOperation.interrupt();
        end.get(60, TimeUnit.SECONDS);
    }

    private static DiagUnlockApp open(String pin, String tag) throws Exception {
        Main.settManager.setProperty("lockAppPin", pin);
        Main.settManager.setProperty("lockAppTag", tag);
        DiagUnlockApp dialog = new DiagUnlockApp();
        // setVisible on this dialog returns only once it closes, as Main relies on, so it is
        // queued on the event thread instead of being called here.
        EventQueue.invokeLater(() -> dialog.setVisible(true));
        Scans.await(() -> dialog.isShowing() && DiagUnlockApp.INSTANCE == dialog);
        return dialog;
    }

    /**
     * The first showing dialog titled "Error", or null if there is none.
     */
    private static JDialog errorDialog() {
        return (JDialog) Arrays.stream(Window.getWindows())
                .filter(window -> window.isShowing() && window instanceof JDialog
                        && "Error".equals(((JDialog) window).getTitle()))
                .findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T component(DiagUnlockApp dialog, String name) throws Exception {
        Field field = DiagUnlockApp.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(dialog);
    }

}
