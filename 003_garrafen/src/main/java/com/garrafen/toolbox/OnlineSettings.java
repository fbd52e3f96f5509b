/*
 * A Swing window for editing the online account settings: email and password, an optional
 * HTTP/HTTPS proxy with optional proxy login, and a primary organization, all held in Preferences.
 * Each time the window is shown, setVisible loads the stored values into the fields, and the
 * evaluate methods then enable, disable or clear dependent fields. Check Credentials applies the
 * proxy fields to JVM-wide settings, calls WebService.authenticateUser and fills the organization
 * list from the returned session. Save writes the fields back and tells the owning Toolbox window
 * to re-evaluate its online options. Stored passwords are never shown: a fixed marker text takes
 * their place in the password fields, and while it is left untouched the stored value is used or
 * kept.
 */
package com.garrafen.toolbox;

import com.garrafen.toolbox.resources.Resources;
import com.garrafen.toolbox.webservice.ProxyAuthenticator;
import com.garrafen.toolbox.webservice.ServiceErrorException;
import com.garrafen.toolbox.webservice.auth.AssignedOrganization;
import com.garrafen.toolbox.webservice.auth.Session;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.IOException;
import java.net.Authenticator;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Cancel only hides the frame, and every setVisible(true) reloads the fields from Preferences, so
 * edits that were not saved are gone when the window is reopened.
 */
public class OnlineSettings extends JFrame {

    private static final Logger LOGGER = Logger.getLogger(OnlineSettings.class.getName());
    /**
     * Opened in the system browser when the user clicks the link-styled not-registered label.
     */
    private static final String REGISTRATION_URL = "http://registration.example/";
    /**
     * The owning window; its evaluateOnlineOptions is called after Save and after every credential
     * check, whether or not the check succeeded.
     */
    private final Toolbox toolboxWindow;
    /**
     * Put into a password field when a stored password exists. Any typed password equal to this
     * text counts as the untouched field, so the stored value is used instead.
     */
    private static final String PLACEHOLDER = "--REPLACE--";

    /**
     * The look and feel is set before initComponents so the new components take it on; if it
     * cannot be set, the failure is only logged and the default look is used.
     */
    public OnlineSettings(Toolbox toolboxWindow) {
        this.toolboxWindow = toolboxWindow;
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.error.lookandfeel"), ex);
        }
        setIconImage(new ImageIcon(Resources.class.getResource("icon.png")).getImage());
        initComponents();
        // Passing null centres the packed frame on the screen.
        setLocationRelativeTo(null);

        // Any edit to the email or password text (insert, remove or attribute change) re-runs the
        // same check, so the Check Credentials button follows the current contents of both fields.
        DocumentListener docListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                evaluateEnableCheckCredentials();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                evaluateEnableCheckCredentials();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                evaluateEnableCheckCredentials();
            }
        };

        // These listeners can only be attached after initComponents has created the fields.
        emailAddress.getDocument().addDocumentListener(docListener);
        password.getDocument().addDocumentListener(docListener);
    }

    /**
     * Fills every field from Preferences. Each password field gets the marker when a stored value
     * exists and is emptied when it does not. The organization combo is cleared and then holds at
     * most the one stored organization: for example id "12" with a name gives one item, while a
     * missing id or name, an unparsable id such as "x" (which leaves -1) or a negative id leaves
     * the combo empty.
     */
    private void loadPreferences() {
        emailAddress.setText(Preferences.getEncrypted("online.email.address"));
        password.setText(Preferences.getEncrypted("online.password").isEmpty() ? "" : PLACEHOLDER);
        proxyServerUsed.setSelected("true".equals(Preferences.get("online.proxy")));
        proxyServerAddress.setText(Preferences.get("online.proxy.host"));
        proxyServerPort.setText(Preferences.get("online.proxy.port"));
        proxyServerAuthRequired.setSelected("true".equals(Preferences.get("online.proxy.needs.auth")));
        proxyServerAuthUserName.setText(Preferences.getEncrypted("online.proxy.auth.username"));
        proxyServerAuthPassword.setText(Preferences.getEncrypted("online.proxy.auth.password").isEmpty() ? "" : PLACEHOLDER);
        primaryOrg.removeAllItems();
        if (null != Preferences.get("online.org.id") && null != Preferences.get("online.org.name")) {
            int id = -1;
            try {
                id = Integer.parseInt(Preferences.get("online.org.id"));
            } catch (NumberFormatException ex) {
            }
            if (id >= 0) {
                OrgItem item = new OrgItem(id, Preferences.get("online.org.name"));
                primaryOrg.addItem(item);
            }
        }
        // Runs last so the enabled states match the loaded values. It also blanks the proxy host
        // and port when the proxy box is unchecked, and blanks the proxy login when proxy auth is
        // unchecked.
        reevaluateAll();
    }

    /**
     * A password is written only if its field no longer holds the marker, so an untouched field
     * keeps the stored encrypted value. A cleared field does not match the marker, so it stores an
     * empty string. The organization is written only when an item is selected, which otherwise
     * leaves the previously stored one in place. Preferences.write runs once, after all keys are
     * set.
     */
    private void writePreferences() {
        Preferences.setEncrypted("online.email.address", emailAddress.getText());
        if (notMatchesPlaceholder(password.getPassword())) {
            Preferences.setEncrypted("online.password", new String(password.getPassword()));
        }
        Preferences.setEncrypted("online.proxy.auth.username", proxyServerAuthUserName.getText());
        if (notMatchesPlaceholder(proxyServerAuthPassword.getPassword())) {
            Preferences.setEncrypted("online.proxy.auth.password", new String(proxyServerAuthPassword.getPassword()));
        }
        Preferences.set("online.proxy", proxyServerUsed.isSelected() ? "true" : "false");
        Preferences.set("online.proxy.needs.auth", proxyServerAuthRequired.isSelected() ? "true" : "false");
        Preferences.set("online.proxy.host", proxyServerAddress.getText());
        Preferences.set("online.proxy.port", proxyServerPort.getText());
        OrgItem item = (OrgItem) primaryOrg.getSelectedItem();
        if (null != item) {
            Preferences.set("online.org.id", Integer.toString(item.getId()));
            Preferences.set("online.org.name", item.getName());
        }
        Preferences.write();
    }

    /**
     * Compares the char array from a JPasswordField with the marker: the lengths first, then each
     * char. It returns false only on an exact match, so an empty array or any differing char gives
     * true.
     */
    private boolean notMatchesPlaceholder(char[] pass) {
        if (pass.length != PLACEHOLDER.length()) {
            return true;
        } else {
            for (int i = 0; i < pass.length; i++) {
                if (pass[i] != PLACEHOLDER.charAt(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * evaluateProxyServerUsedCheck already ends by calling evaluateProxyServerAuthCheck, so the
     * auth fields are evaluated twice here. The result is the same either way.
     */
    private void reevaluateAll() {
        evaluateEnableCheckCredentials();
        evaluateProxyServerUsedCheck();
        evaluateProxyServerAuthCheck();
    }

    /**
     * Enabled only when the trimmed email is non-empty and the password field holds at least one
     * char. An email of spaces only keeps the button disabled. The marker counts as a password, so
     * a stored password can be checked without retyping it.
     */
    private void evaluateEnableCheckCredentials() {
        boolean enabled = !emailAddress.getText().trim().isEmpty();
        enabled = enabled && 0 != password.getPassword().length;
        checkCredentials.setEnabled(enabled);
    }

    /**
     * Unchecking the proxy box disables the host, port and auth box, clears them and unchecks
     * auth. The auth evaluation then clears the proxy login, so these values are lost from the
     * fields even before Save.
     */
    private void evaluateProxyServerUsedCheck() {
        proxyServerAddress.setEnabled(proxyServerUsed.isSelected());
        proxyServerPort.setEnabled(proxyServerUsed.isSelected());
        proxyServerAuthRequired.setEnabled(proxyServerUsed.isSelected());
        if (!proxyServerUsed.isSelected()) {
            proxyServerAuthRequired.setSelected(false);
            proxyServerAddress.setText("");
            proxyServerPort.setText("");
        }
        evaluateProxyServerAuthCheck();
    }

    /**
     * Unchecking proxy auth clears the user name and password fields, including a marker standing
     * for a stored password. A Save after that stores empty values.
     */
    private void evaluateProxyServerAuthCheck() {
        proxyServerAuthUserName.setEnabled(proxyServerAuthRequired.isSelected());
        proxyServerAuthPassword.setEnabled(proxyServerAuthRequired.isSelected());
        if (!proxyServerAuthRequired.isSelected()) {
            proxyServerAuthUserName.setText("");
            proxyServerAuthPassword.setText("");
        }
    }

    /**
     * Builds all widgets and the GroupLayout. Fields that are used elsewhere are assigned to
     * members; labels and the cancel button stay local. The initial disabled states match an
     * unchecked proxy box and an unvalidated account.
     */
    private void initComponents() {

        JLabel emailAddressLabel = new JLabel();
        emailAddress = new JTextField();
        JLabel passwordLabel = new JLabel();
        password = new JPasswordField();
        saveButton = new JButton();
        JButton cancelButton = new JButton();
        JLabel notRegisteredLabel = new JLabel();
        JLabel proxyServerLabel = new JLabel();
        proxyServerUsed = new JCheckBox();
        JLabel proxyServerAddressLabel = new JLabel();
        proxyServerAddress = new JTextField();
        JLabel proxyServerPortLabel = new JLabel();
        proxyServerPort = new JTextField();
        checkCredentials = new JButton();
        proxyServerAuthRequired = new JCheckBox();
        JLabel proxyServerAuthUserNameLabel = new JLabel();
        proxyServerAuthUserName = new JTextField();
        JLabel proxyServerAuthPasswordLabel = new JLabel();
        proxyServerAuthPassword = new JPasswordField();
        JLabel primaryOrgLabel = new JLabel();
        primaryOrg = new JComboBox<>();
        ResourceBundle msgs = ResourceBundle.getBundle("com/garrafen/toolbox/intl/Strings");

        setTitle(msgs.getString("OnlineSettings.title")); // NOI18N
        setResizable(false);

        emailAddressLabel.setText(msgs.getString("OnlineSettings.emailAddressLabel.text")); // NOI18N

        passwordLabel.setText(msgs.getString("OnlineSettings.passwordLabel.text")); // NOI18N

        saveButton.setText(msgs.getString("OnlineSettings.saveButton.text")); // NOI18N
        // Save starts disabled, and only a credential check that returns a list of assigned
        // organizations enables it.
        saveButton.setEnabled(false);
        saveButton.addActionListener(evt -> saveButtonActionPerformed());

        cancelButton.setText(msgs.getString("OnlineSettings.cancelButton.text")); // NOI18N
        cancelButton.addActionListener(evt -> cancelButtonActionPerformed());

        // Blue text and a hand cursor make this label look like a link; a click opens the
        // registration URL.
        notRegisteredLabel.setForeground(new Color(0, 0, 255));
        notRegisteredLabel.setText(msgs.getString("OnlineSettings.notRegisteredLabel.text")); // NOI18N
        notRegisteredLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        notRegisteredLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                notRegisteredLabelMouseClicked();
            }
        });

        proxyServerLabel.setText(msgs.getString("OnlineSettings.proxyServerLabel.text")); // NOI18N

        proxyServerUsed.setText(msgs.getString("OnlineSettings.proxyServerUsed.text")); // NOI18N
        proxyServerUsed.addActionListener(evt -> proxyServerUsedActionPerformed());

        proxyServerAddressLabel.setText(msgs.getString("OnlineSettings.proxyServerAddressLabel.text")); // NOI18N

        proxyServerAddress.setEnabled(false);

        proxyServerPortLabel.setText(msgs.getString("OnlineSettings.proxyServerPortLabel.text")); // NOI18N

        proxyServerPort.setEnabled(false);

        checkCredentials.setText(msgs.getString("OnlineSettings.checkCredentials.text")); // NOI18N
        checkCredentials.setEnabled(false);
        checkCredentials.addActionListener(evt -> checkCredentialsActionPerformed());

        proxyServerAuthRequired.setText(msgs.getString("OnlineSettings.proxyServerAuthRequired.text")); // NOI18N
        proxyServerAuthRequired.setEnabled(false);
        proxyServerAuthRequired.addActionListener(evt -> proxyServerAuthRequiredActionPerformed());

        proxyServerAuthUserNameLabel.setText(msgs.getString("OnlineSettings.proxyServerAuthUserNameLabel.text")); // NOI18N

        proxyServerAuthUserName.setEnabled(false);

        proxyServerAuthPasswordLabel.setText(msgs.getString("OnlineSettings.proxyServerAuthPasswordLabel.text")); // NOI18N

        proxyServerAuthPassword.setEnabled(false);

        primaryOrgLabel.setText(msgs.getString("OnlineSettings.primaryOrgLabel.text")); // NOI18N

        // The organization list stays disabled until a credential check supplies real choices.
        primaryOrg.setEnabled(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Most components share one stretchable column. The proxy address is fixed at 240 pixels
        // while the port field can grow from 47, and Save and Cancel sit at opposite ends of one
        // row.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(saveButton)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(cancelButton))
                                .addComponent(proxyServerAuthPassword)
                                .addComponent(proxyServerAuthUserName)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(proxyServerAddressLabel)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(proxyServerAddress, GroupLayout.PREFERRED_SIZE, 240, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addComponent(proxyServerPortLabel)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(proxyServerPort, GroupLayout.DEFAULT_SIZE, 47, Short.MAX_VALUE))
                                .addComponent(primaryOrg, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(emailAddress)
                                .addComponent(password)
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(checkCredentials)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 184, Short.MAX_VALUE)
                                        .addComponent(notRegisteredLabel))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(proxyServerAuthRequired)
                                                .addComponent(proxyServerUsed)
                                                .addComponent(proxyServerLabel)
                                                .addComponent(proxyServerAuthUserNameLabel)
                                                .addComponent(proxyServerAuthPasswordLabel)
                                                .addComponent(emailAddressLabel)
                                                .addComponent(passwordLabel)
                                                .addComponent(primaryOrgLabel))
                                        .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
        );
        // Top to bottom: account fields, the check row, organization, proxy fields, proxy login,
        // then the buttons. The only gap that can grow sits between the organization combo and the
        // proxy label.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(emailAddressLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(emailAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(passwordLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(password, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(notRegisteredLabel)
                                .addComponent(checkCredentials))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(primaryOrgLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(primaryOrg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(proxyServerLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(proxyServerUsed)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(proxyServerAddressLabel)
                                .addComponent(proxyServerAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(proxyServerPortLabel)
                                .addComponent(proxyServerPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(proxyServerAuthRequired)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(proxyServerAuthUserNameLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(proxyServerAuthUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(proxyServerAuthPasswordLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(proxyServerAuthPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(saveButton)
                                .addComponent(cancelButton))
                        .addContainerGap())
        );

        // Sizes the frame to the preferred sizes from the layout; setResizable(false) above then
        // keeps that size.
        pack();
    }

    /**
     * Opens the registration URL in the default browser. An IOException is only logged, so a
     * failure gives the user no message.
     */
    private void notRegisteredLabelMouseClicked() {
        try {
            Desktop.getDesktop().browse(URI.create(REGISTRATION_URL));
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Problem opening browser to browse to registration url.", ex);
        }
    }

    private void proxyServerUsedActionPerformed() {
        evaluateProxyServerUsedCheck();
    }

    private void proxyServerAuthRequiredActionPerformed() {
        evaluateProxyServerAuthCheck();
    }

    /**
     * Preferences are written before the owning window is notified, and the window is hidden
     * afterwards.
     */
    private void saveButtonActionPerformed() {
        writePreferences();
        toolboxWindow.evaluateOnlineOptions();
        setVisible(false);
    }

    private void cancelButtonActionPerformed() {
        setVisible(false);
    }

    /**
     * Applies the proxy fields to JVM system properties and to the process-wide default
     * Authenticator, then tries to log in. These settings affect every later HTTP connection in
     * the process and stay in effect after the window closes, even when the user then cancels.
     */
    private void checkCredentialsActionPerformed() {
        String email = emailAddress.getText();
        String pass = new String(password.getPassword());

        if (proxyServerUsed.isSelected()) {
            System.setProperty("http.proxyHost", proxyServerAddress.getText());
            System.setProperty("http.proxyPort", proxyServerPort.getText());
            System.setProperty("https.proxyHost", proxyServerAddress.getText());
            System.setProperty("https.proxyPort", proxyServerPort.getText());
            // With proxy auth, the authenticator uses the typed proxy password, or the stored one
            // while the field still holds the marker. Without auth, or without a proxy, the
            // default authenticator is cleared.
            if (proxyServerAuthRequired.isSelected()) {
                // A proxy password field still showing the placeholder stands for the stored one.
                Authenticator.setDefault(new ProxyAuthenticator(proxyServerAuthUserName.getText(),
                        notMatchesPlaceholder(proxyServerAuthPassword.getPassword())
                                ? new String(proxyServerAuthPassword.getPassword())
                                : Preferences.getEncrypted("online.proxy.auth.password")));
            } else {
                Authenticator.setDefault(null);
            }
        } else {
            // Turning the proxy off removes all four host and port properties, so later
            // connections go direct.
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("http.proxyPort");
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("https.proxyPort");
            Authenticator.setDefault(null);
        }

        // An untouched account password field holds the marker, so the stored password is sent
        // instead.
        if (pass.equals(PLACEHOLDER)) {
            pass = Preferences.getEncrypted("online.password");
        }

        try {
            // The combo is cleared only after authentication returns, so a failed check leaves the
            // earlier list as it was. The organizations are sorted by OrgItem's own ordering. The
            // stored id is reselected when it appears in the list; otherwise the combo model
            // selects the first item added.
            Session sess = WebService.authenticateUser(email, pass);
            primaryOrg.removeAllItems();
            // A session without assigned organizations leaves the combo empty and disabled and
            // does not enable Save.
            if (null != sess.getData().getAssignedOrgs()) {
                List<OrgItem> items = new ArrayList<>();
                for (AssignedOrganization org : sess.getData().getAssignedOrgs()) {
                    items.add(new OrgItem(org.getId(), org.getName()));
                }
                Collections.sort(items);
                for (OrgItem item : items) {
                    primaryOrg.addItem(item);
                    if (Integer.toString(item.getId()).equals(Preferences.get("online.org.id"))) {
                        primaryOrg.setSelectedItem(item);
                    }
                }
                primaryOrg.setEnabled(true);
                saveButton.setEnabled(true);
            } else {
                primaryOrg.setEnabled(false);
            }
            // This success message also appears when no organizations came back.
            JOptionPane.showMessageDialog(this, "Communication with the server succeeded, your credentials are valid.", "Confirmation Successful!", JOptionPane.INFORMATION_MESSAGE);
        } catch (ServiceErrorException ex) {
            // The server's error text is shown to the user and also logged with the exception.
            JOptionPane.showMessageDialog(this, "Server responded: " + ex.getMessage(), "Confirmation Failure!", JOptionPane.ERROR_MESSAGE);
            LOGGER.log(Level.WARNING, "Failure in response from server when attempting to validate credentials.", ex);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Communication with the server was not successful: " + ex.getMessage(), "Confirmation Failure!", JOptionPane.ERROR_MESSAGE);
            LOGGER.log(Level.WARNING, "Failure communicating with server to validate credentials.", ex);
        }
        // Runs after success and after either failure, because it sits outside the try block.
        toolboxWindow.evaluateOnlineOptions();
    }

    /**
     * Hiding the window only hides it. Showing it reloads all fields from Preferences, then
     * disables the organization combo, so a stored organization is visible but cannot be changed
     * until a new check.
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (b) {
            loadPreferences();
            primaryOrg.setEnabled(false);
        }
    }

    /**
     * Created in initComponents; the constructor and every handler assume they are non-null.
     */
    private JButton checkCredentials;
    private JTextField emailAddress;
    private JPasswordField password;
    private JComboBox<OrgItem> primaryOrg;
    private JTextField proxyServerAddress;
    private JPasswordField proxyServerAuthPassword;
    private JCheckBox proxyServerAuthRequired;
    private JTextField proxyServerAuthUserName;
    private JTextField proxyServerPort;
    private JCheckBox proxyServerUsed;
    private JButton saveButton;

}
