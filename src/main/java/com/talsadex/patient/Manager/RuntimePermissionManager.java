/*
 * Wraps Android runtime permission checks behind a lazily created singleton that holds the
 * application context for reading rationale strings. The single-permission methods check the
 * permission, may explain with a toast or a dialog, then ask through ActivityCompat. The array
 * variants first sort the ungranted permissions through addPermission and may show one combined
 * explanation dialog before asking, either through the activity or through a fragment. The
 * remaining helpers read the arrays passed to a permission result callback or query the current
 * grant state, and show no UI.
 */
package com.talsadex.patient.Manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.IHHPatientApplication;

import java.util.ArrayList;
import java.util.List;

public class RuntimePermissionManager {

    //Singleton
    private static RuntimePermissionManager runtimePermissionManager = null;
    /**
     * Application context from the first getInstance call, used only to read resource strings;
     * toasts and dialogs use the caller's activity instead.
     */
    private Context context;

    /**
     * Creates the instance on the first call and reuses it afterwards, so the stored context is
     * fixed from then on.
     */
    public static RuntimePermissionManager getInstance(){
        if (runtimePermissionManager == null) {
            runtimePermissionManager = new RuntimePermissionManager();
            runtimePermissionManager.context = IHHPatientApplication.getAppContext();
        }

        return runtimePermissionManager;
    }

    /**
     * Before Android M permissions are granted at install, so nothing is checked. A null activity
     * is ignored. When the user has already refused once, a toast explains why before the request.
     */
    public void checkPermission(final Activity activity, final String permission, final String explanationMsg, final int permissionCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (activity != null) {
            //Checking the permission
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // A toast does not block, so the system permission prompt appears while the
                    // explanation is still showing.
                    Toast.makeText(activity, explanationMsg, Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(activity, new String[]{permission},
                            permissionCode);
                } else {
                    //Requesting the permission
                    ActivityCompat.requestPermissions(activity, new String[]{permission},
                            permissionCode);
                }
            }
        }
    }

    /**
     * Same flow as checkPermission, but a refused permission gets a dialog instead of a toast; its
     * OK makes the request.
     */
    public void checkMandatoryPermission(final Activity activity, final String permission, final String explanationMsg, final int permissionCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (activity != null) {
            //Checking the permission
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Unlike checkPermission, the request is held back until the dialog's OK button is
                // tapped.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    showMessageOK(activity, explanationMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission},
                                    permissionCode);
                        }
                    });
                } else {
                    //Requesting the permission
                    ActivityCompat.requestPermissions(activity, new String[]{permission},
                            permissionCode);
                }
            }
        }
    }

    /**
     * Requests every ungranted permission together under permissionCode, and first shows an
     * OK/Cancel explanation when at least one of them has no rationale flag set.
     * permissionDisplayLabels is read at the same index as permissions, so it must be at least as
     * long. Example: permissions {CAMERA, RECORD_AUDIO} with labels {"Camera", "Microphone"}, both
     * ungranted and never asked, give explanation camera_rationale + "\n" + audio_rationale, and
     * OK requests both.
     */
    public void checkPermissions(final Activity activity, final String[] permissions, final String[] permissionDisplayLabels, final int permissionCode) {
        List<String> explanationPermissions = new ArrayList<>();
        final List<String> permissionsList = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            // addPermission returns false for a permission that is ungranted and has no rationale
            // flag, which includes a permission never asked for, and that permission's label is
            // then collected.
            if (!addPermission(activity, permissionsList, permissions[i])) {
                explanationPermissions.add(permissionDisplayLabels[i]);
            }
        }

        if (permissionsList.size() > 0) {
            if (explanationPermissions.size() > 0) {
                // Only the labels "Camera" and "Microphone" add text. Each Microphone part starts
                // with a newline, so with only Microphone collected the message begins with a
                // blank line, and with any other labels alone it stays empty.
                String explanation = "";
                for (int i = 0; i < explanationPermissions.size(); i++) {
                    String displayPermissionLabel = explanationPermissions.get(i);

                    if (displayPermissionLabel.equals("Camera")) {
                        explanation = explanation + context.getResources().getString(R.string.camera_rationale);
                    }

                    if (displayPermissionLabel.equals("Microphone")) {
                        explanation = explanation + "\n" + context.getResources().getString(R.string.audio_rationale);
                    }
                }

                // OK requests the whole permissionsList, including entries whose rationale flag
                // was set; Cancel closes the dialog without requesting anything.
                showMessageOKCancel(activity, explanation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity,
                                        permissionsList.toArray(new String[permissionsList.size()]),
                                        permissionCode);
                            }
                        }
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
                // Returning here stops the direct request below from firing while the dialog is
                // open.
                return;
            }

            ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), permissionCode);
        }
    }

    /**
     * Same flow as the activity variant, but the requests go through the support Fragment, so the
     * result is delivered to that fragment's onRequestPermissionsResult; the grant and rationale
     * checks still use activity.
     */
    public void checkPermissions(final Activity activity, final Fragment fragment, final String[] permissions, final String[] permissionDisplayLabels, final int permissionCode) {
        List<String> explanationPermissions = new ArrayList<>();
        final List<String> permissionsList = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            if (!addPermission(activity, permissionsList, permissions[i])) {
                explanationPermissions.add(permissionDisplayLabels[i]);
            }
        }

        if (permissionsList.size() > 0) {
            if (explanationPermissions.size() > 0) {
                String explanation = "";
                for (int i = 0; i < explanationPermissions.size(); i++) {
                    String displayPermissionLabel = explanationPermissions.get(i);

                    if (displayPermissionLabel.equals("Camera")) {
                        explanation = explanation + context.getResources().getString(R.string.camera_rationale);
                    }

                    if (displayPermissionLabel.equals("Microphone")) {
                        explanation = explanation + "\n" + context.getResources().getString(R.string.audio_rationale);
                    }
                }

                showMessageOKCancel(activity, explanation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), permissionCode);
                            }
                        }
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
                return;
            }

            fragment.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), permissionCode);
        }
    }

    /**
     * Adds the permission to permissionsList when it is not granted. isGrantedPermission stays
     * true both for a granted permission and for an ungranted one whose rationale flag is set, so
     * a false return only means ungranted with no rationale flag.
     */
    private boolean addPermission(Activity activity, List<String> permissionsList, String permission) {
        boolean isGrantedPermission = true;

        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                isGrantedPermission = false;
            }
        }

        return isGrantedPermission;
    }

    /**
     * Button labels are fixed English text, not string resources.
     */
    private void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", cancelListener)
                .create()
                .show();
    }

    /**
     * Shows a single neutral OK button, and the listener runs only when that button is tapped.
     */
    private void showMessageOK(Context context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * True unless some entry equals PERMISSION_DENIED; the loop stops at the first denial, and an
     * empty array yields true.
     */
    public boolean hasGrantedAllPermissions(int[] grantResults) {
        boolean isPermissionGranted = true;

        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                isPermissionGranted = false;
                break;
            }
        }

        return isPermissionGranted;
    }

    /**
     * Checks the live grant state rather than a result array. The loop keeps going after a denial,
     * and an empty array returns true.
     */
    public boolean hasGrantedPermissions(final Context context, String[] permissions) {
        boolean isPermissionGranted = true;

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                isPermissionGranted = false;
            }
        }

        return isPermissionGranted;
    }

    public boolean hasGrantedPermission(final Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True unless some entry equals PERMISSION_GRANTED, so an empty array counts as all denied,
     * while hasGrantedAllPermissions also returns true for the same empty array.
     */
    public boolean hasDeniedAllPermissions(int[] grantResults) {
        boolean isPermissionDenied = true;

        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                isPermissionDenied = false;
                break;
            }
        }

        return isPermissionDenied;
    }

    /**
     * Pairs permissions and grantResults by index, so grantResults must be at least as long as
     * permissions. Example: {CAMERA, RECORD_AUDIO} with {GRANTED, DENIED} gives [CAMERA].
     */
    public List<String> getGrantedPermissions(String[] permissions, int[] grantResults) {
        List<String> grantedPermissions = new ArrayList<>();

        for (int i = 0 ; i < permissions.length ; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permissions[i]);
            }
        }

        return grantedPermissions;
    }

    /**
     * Mirror of getGrantedPermissions; the same example gives [RECORD_AUDIO].
     */
    public List<String> getDeniedPermissions(String[] permissions, int[] grantResults) {
        List<String> deniedPermissions = new ArrayList<>();

        for (int i = 0 ; i < permissions.length ; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permissions[i]);
            }
        }

        return deniedPermissions;
    }
}
