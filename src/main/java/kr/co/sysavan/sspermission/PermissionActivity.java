/*
 * Drives the runtime permission flow for the app. On create, it registers with the
 * PermissionManager singleton, loads the required and optional lists, and trims them to
 * permissions not yet granted. A pass requests the permissions in mCheckList one by one; each
 * request code is the list index, so onRequestPermissionsResult knows which one comes next. After
 * each full pass the lists are rechecked, up to REQUEST_MAX passes. checkPermissionStatus then
 * turns what is left into a PermissionStatus, and endCheckPermission acts on it.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {
    /**
     * Most full request passes allowed before the remaining lists are reported as they stand.
     */
    private static final int REQUEST_MAX = 3;

    /**
     * Permissions requested in the current pass; each item's index is used as its request code.
     */
    private List<String> mCheckList;

    /**
     * Only permissions still not granted; refreshed by updateCheckList before each pass.
     */
    private List<String> mRequiredList;
    private List<String> mOptionalList;

    /**
     * Completed passes. Reset to 0 by checkPermissionStatus, and when the popup is dismissed
     * because no required permission is left.
     */
    private int mRequestTry = 0;

    private PermissionPopupDialog mPermissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sspermission_activity_permission);

        initPermission();
    }

    private void initPermission(){
        // setActivity must come first: initPermissionList reads package info through the activity,
        // and the pref getters return their defaults without it.
        PermissionManager.inst().setActivity(this);
        PermissionManager.inst().initPermissionList();

        mRequiredList = new ArrayList<>();
        mOptionalList = new ArrayList<>();

        // Below API 23 both lists stay empty, so checkPermissionStatus reports SUCCESS_ALL.
        if(!PermissionManager.inst().availableOSVersion()) // OS 버전이 낮아서 권한요청이 필요없는 경우
            return;

        mRequiredList.addAll(PermissionManager.inst().getRequiredPermissions());
        mOptionalList.addAll(PermissionManager.inst().getOptionalPermissions());
        updateCheckList(mRequiredList);
        updateCheckList(mOptionalList);
    }

    /**
     * Filters the given list in place so the field keeps pointing at the same object.
     */
    private void updateCheckList(List<String> list){
        List<String> checkedList = new ArrayList<>();
        for(String item : list){
            if(ContextCompat.checkSelfPermission(this, item) != PackageManager.PERMISSION_GRANTED){ // 아직 권한이 없
                checkedList.add(item);
            }
        }
        list.clear();
        list.addAll(checkedList);
    }

    public void showPermissionDialog() {
        // The popup appears only if the locale language is in LanguageSet and the
        // SHOW_PERMISSION_DIALOG pref is still true (default true).
        if (PermissionManager.inst().checkLanguage() && PermissionManager.inst().showPermissonDialog()) {
            mPermissionDialog = new PermissionPopupDialog(PermissionActivity.this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!PermissionManager.inst().availableOSVersion()) { // OS 버전이 낮아서 권한요청이 필요없는 경우
                        checkPermissionStatus();
                    } else if(PermissionManager.inst().getRequiredPermissions().size() > 0 ||
                            (PermissionManager.inst().shouldRequestOptionalPermissionsOnceAfterPermissionDialog() && PermissionManager.inst().getOptionalPermissions().size() > 0)) { // 권한요청이 필요한 경우
                        // true lets optional permissions join this pass when the
                        // REQUEST_OPTIONAL_PERMISSIONS_ONCE_AFTER_PERMISSION_DIALOG pref is set.
                        requestPermission(true);
                    } else { // 이미 권한을 모두 획득한 경우
                        checkPermissionStatus();
                    }
                }
            });
            // Not cancelable, so the flow only continues through the button.
            mPermissionDialog.setCancelable(false);
            mPermissionDialog.show();
        } else if (!PermissionManager.inst().checkLanguage()) { // 다이얼로그 비활성화여도 언어에 맞지 않는 다면 다시 권한 요청을 보눤다.
            requestPermission();
        } else { // 다이얼로그도 비활설화 상태이고 언어에 맞다면 그냥 권한 확인 기능 동작 처리
            checkPermissionStatus();
        }
    }

    public void requestPermission() {
        requestPermission(false);
    }

    private void requestPermission(boolean forceRequestOptional) {
        if(!PermissionManager.inst().availableOSVersion()){ // OS 버전이 낮아서 권한요청이 필요없는 경우
            checkPermissionStatus();
            return;
        }

        // Under the limit, a new pass is built from freshly checked lists.
        if(mRequestTry < REQUEST_MAX) {
            mCheckList = new ArrayList<>();
            updateCheckList(mRequiredList);
            updateCheckList(mOptionalList);

            // The force flag only counts when the pref allows it, matching the popup button's
            // condition.
            forceRequestOptional = forceRequestOptional && PermissionManager.inst().shouldRequestOptionalPermissionsOnceAfterPermissionDialog();

            // While any required permission is missing, optional ones are added only when forced.
            if(mRequiredList.size() > 0){
                mCheckList.addAll(mRequiredList);
                if(forceRequestOptional)
                    mCheckList.addAll(mOptionalList);
            } else {
                // With no required permission left, the popup is closed and the pass counter
                // restarts.
                if(mPermissionDialog != null && mPermissionDialog.isShowing()) {
                    mPermissionDialog.dismiss();
                    mRequestTry = 0;
                }
                // With default prefs (SKIP_OPTIONAL_REQUEST true) and no force, optional ones are
                // skipped, mCheckList stays empty, and checkPermissionStatus runs directly.
                if(!PermissionManager.inst().skipOptionalRequest() || forceRequestOptional){
                    mCheckList.addAll(mOptionalList);
                }
            }

            if(mCheckList.size() > 0){
                // Starts at index 0; onRequestPermissionsResult continues the chain.
                requestPermission(mCheckList, 0);
            } else {
                checkPermissionStatus();
            }
        } else {
            // Limit reached: refresh the lists once more and report without asking again.
            updateCheckList(mRequiredList);
            updateCheckList(mOptionalList);

            checkPermissionStatus();
        }
    }

    /**
     * Offers the app's settings page, falling back to the application list if no activity handles
     * the details screen.
     */
    private void showMoveSettingDialog(){
        String message = getString(R.string.sspermission_denied_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(R.string.sspermission_denied_go_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                        }
                    }
                });
        // A finish button only exists while required permissions are missing. It gives FAIL_FINISH
        // or FAIL depending on forceFinishFailRequest.
        if(mRequiredList.size() > 0) {
            builder.setNegativeButton(R.string.sspermission_denied_finish, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (PermissionManager.inst().forceFinishFailRequest()) {
                                endCheckPermission(PermissionStatus.FAIL_FINISH);
                            } else {
                                endCheckPermission(PermissionStatus.FAIL);
                            }
                        }
                    });
        }
        builder.create().show();
    }

    /**
     * Informational only; the confirm button just closes the dialog.
     */
    public void showAllowPermissionDialog() {
        String message = getString(R.string.sspermission_allow_message);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(R.string.sspermission_allow_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    private void requestPermission(List<String> list, int idx){
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, list.get(idx))) { // shouldShowRequestPermissionRationale 가 false 인 경우는 두가지 경우가 있다.
            // 1. 처음 권한 요청을 하는 경우
            // 2. 다시 묻지 않기 체크 후 계속 권한 요청이 되는 경우
            if(PermissionManager.inst().getPrefBoolean(list.get(idx), false)) { // 이미 권한요청을 한번 한 경우
                showMoveSettingDialog();
                return;
            } else { // 처음 권한요철인 경우
                // 처음 권한 요청을 보낸 후, 사용자가 다시 묻지 않기를 체크하면 해당 셰어드에 저장해서 설정창으로 유도한다. (아래에서)
                PermissionManager.inst().setPrefBoolean(list.get(idx), true);
            }
        }
        // One permission per request, with the list index as request code.
        ActivityCompat.requestPermissions(this, new String[]{list.get(idx)}, idx);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Example: with 3 items, a result for code 0 requests index 1. A result for code 2 ends
        // the pass, increments mRequestTry, and starts a new pass without forcing optional
        // permissions.
        if(requestCode + 1 < mCheckList.size()) {
            requestPermission(mCheckList, requestCode + 1);
        } else {
            mRequestTry++;
            requestPermission();
        }
    }

    private void checkPermissionStatus(){
        // Both lists empty gives SUCCESS_ALL, only required empty gives SUCCESS_REQUIRED,
        // otherwise FAIL.
        mRequestTry = 0;
        if(mRequiredList.size() == 0 && mOptionalList.size() == 0)
            endCheckPermission(PermissionStatus.SUCCESS_ALL);
        else if(mRequiredList.size() == 0)
            endCheckPermission(PermissionStatus.SUCCESS_REQUIRED);
        else
            endCheckPermission(PermissionStatus.FAIL);
    }

    public void endCheckPermission(PermissionStatus status){
        if(PermissionStatus.SUCCESS_ALL == status){
            // Turning the popup off also clears SKIP_OPTIONAL_REQUEST in PermissionManager.
            PermissionManager.inst().setShowPermissonDialog(false);
            if (mPermissionDialog != null && mPermissionDialog.isShowing())
                mPermissionDialog.dismiss();
        } else if(PermissionStatus.SUCCESS_REQUIRED == status){
            PermissionManager.inst().setShowPermissonDialog(false);
            if (mPermissionDialog != null && mPermissionDialog.isShowing())
                mPermissionDialog.dismiss();
        } else if(PermissionStatus.FAIL == status){
            // 실패 시 별도 처리 없음
        } else if(PermissionStatus.FAIL_FINISH == status) {
            if (mPermissionDialog != null && mPermissionDialog.isShowing())
                mPermissionDialog.dismiss();
            finish();
        }
    }

    public enum PermissionStatus {
        SUCCESS_ALL, // 필수, 선택 모두 성공
        SUCCESS_REQUIRED, // 선택 실패, 필수 성공
        /**
         * Required permissions still missing; the activity stays open.
         */
        FAIL,
        /**
         * Required permissions missing, the user chose to finish, and force finish is enabled.
         */
        FAIL_FINISH,
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back ends the whole app: the task moves back, the activity finishes, and the
                // process is killed.
                moveTaskToBack(true);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.sspermission_activity_fade_in, R.anim.sspermission_activity_fade_out);
        super.onPause();

        // The screen is kept on only while this activity is in the foreground; onResume sets the
        // flag again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
