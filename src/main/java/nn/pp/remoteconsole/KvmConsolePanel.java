package nn.pp.remoteconsole;

import java.awt.BorderLayout;

/**
 * The console panel of a KVM port: all menus of the Options menu and the toolbar buttons.
 */
public class KvmConsolePanel extends ServerConsolePanelBase {

    protected void createRemoteMenus() {
        addRemoteConsoleModeMenu();
    }

    protected void createMenus() {
        addMonitorOnlyItem();
        addExclusiveAccessItem();
        addReadabilityFilterItem();
        addScalingMenu();
        addMouseHandlingMenu();
        addLocalCursorMenu();
        addChatWindowItem();
        addVideoSettingsMenu();
        addSoftKeyboardMenu();
        addLocalKeyboardMenu();
        addHotkeyMenus();

        addSyncButton(BorderLayout.WEST);
        addSyncMenuButton(BorderLayout.CENTER);
        addExtraButton(BorderLayout.EAST);
    }
}
