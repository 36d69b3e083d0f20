/*
 * A modal dialog that unlocks the application either by a typed PIN equal to the "lockAppPin"
 * setting or by a fingerprint search that finds a person holding the "lockAppTag" tag. The caller
 * shows the dialog, which blocks until it is disposed, and then reads wasUnlocked to learn the
 * outcome. While the dialog is open, the static INSTANCE field points to it, so fingerprint events
 * can be handed to fingerprintScanned. fingerprintScanned moves its work onto the Swing event
 * thread and either unlocks or updates the reader status label. With no tag configured, the
 * fingerprint labels are hidden and only the PIN path works.
 */
package com.obnoto.fingerprintdesktopclient;

import com.obnoto.fingerprintdesktopclient.pojo.AttendanceId;
import com.obnoto.fingerprintdesktopclient.utils.StringUtils;
import com.obnoto.fingerprintdesktopclient.utils.TranslateUtil;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagUnlockApp extends javax.swing.JDialog {

    private final static Logger LOG = LoggerFactory.getLogger(DiagUnlockApp.class);
    /**
     * Holds the dialog from the moment it is shown until dispose, and is null otherwise. Hiding
     * the dialog with setVisible(false) does not clear it.
     */
    public static DiagUnlockApp INSTANCE;

    /**
     * Stays false on Cancel or window close. It is set to true just before dispose on a matching
     * PIN or tag. It is volatile so a thread other than the event thread that calls wasUnlocked()
     * sees the write.
     */
    private volatile boolean wasUnlocked;

    boolean wasUnlocked() {
        return wasUnlocked;
    }

    private String getPin() {
        return tfPin.getText();
    }

    @Override
    public void setVisible(boolean visible) {
        // INSTANCE must be assigned before super.setVisible. On this modal dialog,
        // setVisible(true) blocks until the dialog closes, so an assignment after it would come
        // only after dispose.
        if (visible) {
            INSTANCE = this;
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        INSTANCE = null;
        super.dispose();
    }

    /**
     * Creates the modal unlock dialog
     */
    public DiagUnlockApp() {
        // A null owner frame and modal set to true make the dialog block input to other windows
        // while it is open.
        super((Frame) null, true);
        initComponents();
        this.setTitle(TranslateUtil.get("unlock.app"));
        lblFingerStatus.setText(TranslateUtil.get("reader.state") + ":");
        readerStatus.setText(TranslateUtil.get("scan.your.finger"));
        try {
            // A missing or empty tag hides all four fingerprint labels. A failure reading the
            // setting is only logged, and the dialog still opens.
            String unlockTag = Main.settManager.getProperty("lockAppTag");
            labelTag.setText(unlockTag);
            if (StringUtils.isNullOrEmpty(unlockTag)) {
                lblPressFingerWithTag.setVisible(false);
                labelTag.setVisible(false);
                lblFingerStatus.setVisible(false);
                readerStatus.setVisible(false);
            }
        } catch (Exception ex) {
            LOG.error("Error", ex);
        }
        setLocationRelativeTo(null);
        // Enter in the PIN field runs the same handler as the Unlock button, with a null event
        // that the handler does not use.
        tfPin.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    btnUnlockActionPerformed(null);
                }
            }
        });
        tfPin.requestFocus();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        btnCancel = new javax.swing.JButton();
        btnUnlock = new javax.swing.JButton();
        lblPin = new javax.swing.JLabel();
        tfPin = new javax.swing.JPasswordField();
        lblPressFingerWithTag = new javax.swing.JLabel();
        labelTag = new javax.swing.JLabel();
        lblFingerStatus = new javax.swing.JLabel();
        readerStatus = new javax.swing.JLabel();

        // Closing the window goes through the overridden dispose, so INSTANCE is cleared and
        // wasUnlocked stays false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        btnCancel.setText(TranslateUtil.get("cancel"));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnUnlock.setText(TranslateUtil.get("unlock.app"));
        btnUnlock.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUnlockActionPerformed(evt);
            }
        });

        lblPin.setText(TranslateUtil.get("pin.to.unlock") + ":");

        // These texts are placeholders. The constructor replaces labelTag, lblFingerStatus and
        // readerStatus with translated or configured values.
        lblPressFingerWithTag.setText("Press finger of user with tag:");

        labelTag.setText("---");

        lblFingerStatus.setText("Fingerprint status:");

        readerStatus.setText("---");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 167, Short.MAX_VALUE)
                        .addComponent(btnUnlock)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lblPin)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(tfPin, javax.swing.GroupLayout.PREFERRED_SIZE, 132, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lblPressFingerWithTag)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(labelTag))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lblFingerStatus)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(readerStatus)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblPin)
                    .addComponent(tfPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblPressFingerWithTag)
                    .addComponent(labelTag))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFingerStatus)
                    .addComponent(readerStatus))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 50, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnUnlock))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>                        

    /**
     * When lockAppPin is missing or empty, the handler does nothing and the dialog stays open
     * without a message. A wrong PIN is thrown as an exception so that it goes to the same
     * log-and-message path as any other error.
     */
    private void btnUnlockActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            String lockAppPin = Main.settManager.getProperty("lockAppPin");
            if (!StringUtils.isNullOrEmpty(lockAppPin)) {
                // The match is exact and case-sensitive. For example, with "1234" stored, a typed
                // "1234 " fails.
                if (lockAppPin.equals(this.getPin())) {
                    wasUnlocked = true;
                    dispose();
                } else {
                    throw new Exception("PIN incorrect");
                }
            }
        } catch (Exception ex) {
            LOG.error("Error", ex);
            JOptionPane.showMessageDialog(null, TranslateUtil.get("error") + ": " + Main.errorToGui(ex), TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * Can be called from any thread. All work is posted with invokeLater because it reads and
     * changes Swing components. Events are ignored entirely while no unlock tag is configured.
     */
    void fingerprintScanned(FingerprintEvent event) {
        EventQueue.invokeLater(() -> {
            try {
                String unlockTag = Main.settManager.getProperty("lockAppTag");
                if (StringUtils.isNullOrEmpty(unlockTag)) {
                    return;
                }

                if (event.isSuccess()) {
                    if (FingerprintTaskType.SEARCH_FINGERPRINT == event.getPerformedTask()) {
                        // A finished search carries the matched AttendanceId under the
                        // "fingerprint" key. The dialog unlocks only if that person has the
                        // configured tag, and otherwise names the person in the status label.
                        AttendanceId attendanceId = (AttendanceId) event.getData("fingerprint");
                        if (attendanceId.hasTag(unlockTag)) {
                            wasUnlocked = true;
                            dispose();
                        } else {
                            readerStatus.setText(attendanceId.getPersonName() + ", does not have tag: " + unlockTag);
                        }
                    } else if (FingerprintTaskType.SCAN_FINGERPRINT == event.getUpcommingTask()) {
                        readerStatus.setText(TranslateUtil.get("scan.your.finger"));
                    }
                    // This is a separate if, not part of the else-if chain, so the processing
                    // message is set whenever the upcoming task is a scan process, even after a
                    // search result.
                    if (FingerprintTaskType.PROCESS_FINGERPRINT_SCAN == event.getUpcommingTask()) {
                        readerStatus.setText(TranslateUtil.get("processing.scan"));
                    }

                } else {
                    // A failed event carries its error under "error". An ExecutionException is
                    // unwrapped so the label shows the underlying cause's message, followed by a
                    // prompt to scan again.
                    Throwable ex = (Exception) event.getData("error");
                    if (ex instanceof ExecutionException) {
                        ex = ((ExecutionException) ex).getCause();
                    }
                    readerStatus.setText(TranslateUtil.get("error") + ": " + ex.getLocalizedMessage() + ". " + TranslateUtil.get("scan.your.finger"));
                }
            } catch (Exception ex) {
                // Any exception thrown while handling the event, including a failed cast or a null
                // fingerprint result, ends up in an error message box.
                LOG.error("Error", ex);
                JOptionPane.showMessageDialog(null, TranslateUtil.get("error") + ": " + Main.errorToGui(ex), TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE);
            }
        });

    }

    // Variables declaration - do not modify                     
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnUnlock;
    private javax.swing.JLabel lblPin;
    private javax.swing.JLabel labelTag;
    private javax.swing.JLabel lblFingerStatus;
    private javax.swing.JLabel lblPressFingerWithTag;
    private javax.swing.JLabel readerStatus;
    private javax.swing.JPasswordField tfPin;
    // End of variables declaration                   
}
