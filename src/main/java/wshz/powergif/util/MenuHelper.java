/*
 * Replaces the options menu with a popup of plain buttons. prepareMenu adds Home and Exit items.
 * showMenu builds one button per item in a popup centred on the anchor's window. dismissMenu
 * closes the popup, for example from BaseActivity.onPause.
 */
package wshz.powergif.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.wdhz.powds.R;

public class MenuHelper {
    private static final int MENU_HOME = 1;
    private static final int MENU_EXIT = 2;
    private final Activity activity;
    private PopupWindow popup;

    public MenuHelper(Activity activity) {
        this.activity = activity;
    }

    public void prepareMenu(Menu menu) {
        menu.add(0, MENU_HOME, 0, R.string.menu_home);
        menu.add(0, MENU_EXIT, 0, R.string.menu_exit);
    }

    /**
     * Closes any earlier popup first, so only one is open. Every button closes the popup and
     * finishes the activity; Home also launches the device home screen before finishing.
     */
    public boolean showMenu(int featureId, Menu menu, View anchor) {
        dismissMenu();
        LinearLayout list = new LinearLayout(activity);
        for (int i = 0; i < menu.size(); i++) {
            int itemId = menu.getItem(i).getItemId();
            Button button = new Button(activity);
            button.setText(menu.getItem(i).getTitle());
            button.setOnClickListener(v -> {
                dismissMenu();
                if (itemId == MENU_HOME) {
                    Navigator.goHome(activity);
                }
                activity.finish();
            });
            list.addView(button);
        }
        // Focusable popup, so it takes input focus while shown.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        // Always false, which from Activity.onMenuOpened tells Android not to show its own menu
        // panel.
        return false;
    }

    public void dismissMenu() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
