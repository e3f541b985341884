/*
 * Builds a title-less dialog whose text lists PermissionManager's required permissions and then
 * its optional ones. The confirm button is wired to the caller's listener.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.List;

// The notice of the permissions the game asks for (PermissionManager's lists); the confirm button calls the listener, which dismisses it
public class PermissionPopupDialog extends Dialog {
    public PermissionPopupDialog(Activity activity, View.OnClickListener confirmListener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sspermission_popup);

        StringBuilder notice = new StringBuilder();
        appendPermissions(notice, activity.getString(R.string.sspermission_popup_required), PermissionManager.inst().getRequiredPermissions());
        appendPermissions(notice, activity.getString(R.string.sspermission_popup_optional), PermissionManager.inst().getOptionalPermissions());
        ((TextView) findViewById(R.id.sspermission_popup_text)).setText(notice.toString().trim());

        findViewById(R.id.sspermission_popup_confirm).setOnClickListener(confirmListener);
    }

    /**
     * Adds nothing for an empty list. Otherwise it adds the title line, one "- " line per
     * permission holding the text after its last dot, then a blank line. For example,
     * android.permission.CAMERA gives "- CAMERA". A name without a dot stays whole, because
     * lastIndexOf gives -1 and the substring starts at 0.
     */
    private static void appendPermissions(StringBuilder notice, String title, List<String> permissions) {
        if (permissions.isEmpty())
            return;
        notice.append(title).append('\n');
        for (String permission : permissions) {
            notice.append("- ").append(permission.substring(permission.lastIndexOf('.') + 1)).append('\n');
        }
        notice.append('\n');
    }
}
