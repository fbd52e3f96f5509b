/*
 * Shows a fixed-size window with three read-only panes. They list the entitlements granted across
 * all loaded license files, the evaluations that failed with their reasons, and each license
 * file's load status followed by the license search path. The constructor applies the system look
 * and feel, builds the components and then centers the frame. The text is filled by loadLicenses,
 * which runs on every setVisible call rather than at construction. The OK button hides the frame
 * through actionPerformed and okButtonActionPerformed without disposing it, so it can be shown
 * again with fresh data.
 */
package com.garrafen.toolbox;

import com.garrafen.licenses.Entitlement;
import com.garrafen.licenses.LicenseEvaluation;
import com.garrafen.licenses.LicenseFile;
import com.garrafen.licenses.LicenseManager;
import com.garrafen.toolbox.resources.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LicenseViewer extends JFrame {

    public LicenseViewer() {
        try {
            // This is set before initComponents so the new components pick up the system look; any
            // failure leaves the default look in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ignored) {
        }

        setIconImage(new ImageIcon(Resources.class.getResource("icon.png")).getImage());

        initComponents();
        // Centering comes after the pack in initComponents, because it uses the packed size.
        setLocationRelativeTo(null);
    }


    /**
     * Builds three texts in one pass over LicenseManager.getLicenses(): the status text in sb, the
     * deduplicated entitlements and the failure details. It then writes them to the panes, and
     * because it reads the pane fields it must not run before initComponents.
     */
    private void loadLicenses() {
        StringBuilder sb = new StringBuilder();
        StringBuilder entitlementText = new StringBuilder();
        StringBuilder errorText = new StringBuilder();
        ArrayList<Entitlement> allEntitlements = new ArrayList<>();

        for (LicenseFile license : LicenseManager.getLicenses()) {
            sb.append(license.getPath()).append('\n');

            if (license.isLoaded()) {
                sb.append("----Loaded Successfully\n");

                // Entitlements are gathered from every evaluation, valid or not; the validity
                // check below only adds failure details.
                for (LicenseEvaluation eval : license.getEvaluations()) {
                    for (Entitlement e : eval.getEntitlements()) {
                        // Entitlements are deduplicated by type, keeping the first one seen: if
                        // two evaluations grant the same type with values 5 and 10, only the 5 is
                        // listed.
                        boolean exists = false;
                        for (Entitlement allE : allEntitlements)
                            if (allE.getType().equals(e.getType()))
                                exists = true;
                        if (!exists)
                            allEntitlements.add(e);
                    }

                    if (!eval.isValid()) {
                        // Each failure entry gives the assignment id and every entitlement that
                        // assignment offers as type (value), followed by one indented line per
                        // reason.
                        errorText.append("Possible Entitlements (assignment ").append(eval.getAssignment().getId()).append("): ");
                        for (Entitlement ae : eval.getAssignment().getEntitlements())
                            errorText.append(ae.getType()).append(" (").append(ae.getValue()).append(") ");
                        errorText.append("\n");
                        for (String reason : eval.getReasons()) {
                            errorText.append("    --").append(reason).append("\n");
                        }
                    }

                }
            } else {
                // A file that failed to load contributes only this error line and none of its
                // evaluations.
                sb.append("----Failed to load: ").append(license.getError()).append("\n");
            }
        }

        for (Entitlement ent : allEntitlements) {
            entitlementText.append("Entitlement: ").append(ent.getType()).append(" (").append(ent.getValue()).append(")").append("\n");
            entitlementText.append(ent.getTypeDescription());
            entitlementText.append("\n\n");
        }

        // The search path is listed after all the license files, whether or not any were found.
        sb.append("\nLicense file search path:\n");
        for (File f : LicenseManager.getLicensePath())
            sb.append("----").append(f.getAbsolutePath()).append("\n");

        entitlementsGranted.setText(entitlementText.toString());
        entitlementsFailed.setText(errorText.toString());
        licensesFound.setText(sb.toString());

        // Moving the caret to 0 scrolls each pane to the start of its text.
        entitlementsGranted.setCaretPosition(0);
        entitlementsFailed.setCaretPosition(0);
        licensesFound.setCaretPosition(0);
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        loadLicenses();
    }

    /**
     * Creates the three pane fields and lays out the labels, panes and OK button with GroupLayout.
     * The bundle must contain every key used here, since getString throws MissingResourceException
     * otherwise.
     */
    private void initComponents() {
        JLabel entitlementsGrantedLabel = new JLabel();
        JLabel entitlementsFailedLabel = new JLabel();
        JScrollPane entitlementsFailedPane = new JScrollPane();
        entitlementsFailed = new JTextPane();
        JLabel licensesFoundLabel = new JLabel();
        JScrollPane licensesFoundPane = new JScrollPane();
        licensesFound = new JTextPane();
        JButton okButton = new JButton();
        JScrollPane entitlementsGrantedPane = new JScrollPane();
        entitlementsGranted = new JTextPane();

        ResourceBundle i18n = ResourceBundle.getBundle("com/garrafen/toolbox/intl/Strings");

        //======== this ========
        setTitle(i18n.getString("LicenseViewer.title"));
        // The frame is not resizable, so the packed size set by the fixed pane heights below is
        // the final window size.
        setResizable(false);

        //---- entitlementsGrantedLabel ----
        entitlementsGrantedLabel.setText(i18n.getString("LicenseViewer.entitlementsGrantedLabel.text"));

        //---- entitlementsFailedLabel ----
        entitlementsFailedLabel.setText(i18n.getString("LicenseViewer.entitlementsFailedLabel.text"));

        //======== entitlementsFailedPane ========
        {

            //---- entitlementsFailed ----
            entitlementsFailed.setEditable(false);
            entitlementsFailedPane.setViewportView(entitlementsFailed);
        }

        //---- licensesFoundLabel ----
        licensesFoundLabel.setText(i18n.getString("LicenseViewer.licensesFoundLabel.text"));

        //======== licensesFoundPane ========
        {

            //---- licensesFound ----
            licensesFound.setEditable(false);
            licensesFoundPane.setViewportView(licensesFound);
        }

        //---- okButton ----
        okButton.setText(i18n.getString("LicenseViewer.okButton.text"));
        okButton.addActionListener(e -> actionPerformed());

        //======== entitlementsGrantedPane ========
        {

            //---- entitlementsGranted ----
            entitlementsGranted.setEditable(false);
            entitlementsGrantedPane.setViewportView(entitlementsGranted);
        }

        GroupLayout contentPaneLayout = new GroupLayout(getContentPane());
        getContentPane().setLayout(contentPaneLayout);
        // Horizontally the panes stretch to the full width, the gap that grows from 0 to the
        // maximum pushes the 89-pixel OK button to the right edge, and the labels sit on the left
        // with a gap of up to 275 pixels after them.
        contentPaneLayout.setHorizontalGroup(
                contentPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, contentPaneLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(entitlementsGrantedPane)
                                        .addComponent(licensesFoundPane)
                                        .addComponent(entitlementsFailedPane)
                                        .addGroup(contentPaneLayout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(GroupLayout.Alignment.LEADING, contentPaneLayout.createSequentialGroup()
                                                .addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(entitlementsGrantedLabel)
                                                        .addComponent(entitlementsFailedLabel)
                                                        .addComponent(licensesFoundLabel))
                                                .addGap(0, 275, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        // Vertically each label sits above its pane, each pane has a fixed height of 96, 109 or 81
        // pixels, and the OK button comes last.
        contentPaneLayout.setVerticalGroup(
                contentPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(contentPaneLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(entitlementsGrantedLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(entitlementsGrantedPane, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(entitlementsFailedLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(entitlementsFailedPane, GroupLayout.PREFERRED_SIZE, 109, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(licensesFoundLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(licensesFoundPane, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(okButton)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }

    /**
     * Hides the frame rather than disposing it, so it stays available for reuse.
     */
    private void okButtonActionPerformed() {
        setVisible(false);
    }

    /**
     * Assigned in initComponents and filled by loadLicenses.
     */
    private JTextPane entitlementsFailed;
    private JTextPane licensesFound;
    private JTextPane entitlementsGranted;

    /**
     * The OK button's listener reaches okButtonActionPerformed through this method.
     */
    private void actionPerformed() {
        okButtonActionPerformed();
    }

}
