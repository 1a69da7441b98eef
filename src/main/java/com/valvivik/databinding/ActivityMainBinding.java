/*
 * Gives typed access to the main screen layout's 45 child views plus its ScrollView root. inflate
 * builds the tree from R.layout.activity_main and hands the root to bind. bind looks up every
 * child in a fixed order and casts each one to its field type. The first absent id ends the search
 * with a NullPointerException naming it. Only when all lookups succeed does bind call the private
 * constructor, so any instance callers receive is complete. The fields are final, which ties an
 * instance to the one tree it was bound to.
 */
package com.valvivik.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.valvivik.R;
import com.valvivik.ui.SyncStatusView;

public final class ActivityMainBinding {
  /**
   * Kept as ScrollView so getRoot can return it with that type and callers need no cast of their
   * own.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each of the eight Button fields, like every child field, holds the view found under its
   * same-named id and is assigned once.
   */
  @NonNull
  public final Button btnAddRider;

  @NonNull
  public final Button btnCalibrate;

  @NonNull
  public final Button btnCalibrationDone;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnRefineHeight;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final Button btnStartStop;

  @NonNull
  public final Button btnUpdateTcp;

  /**
   * bind casts both icons to ImageView, so the layout must use ImageView or a subclass under these
   * ids.
   */
  @NonNull
  public final ImageView iconExternalMode;

  @NonNull
  public final ImageView iconInternalMode;

  @NonNull
  public final View indicatorBle;

  @NonNull
  public final View indicatorTcp;

  /**
   * Finding one of these four containers says nothing about any view under it; only the ids bind
   * looks up one by one are checked.
   */
  @NonNull
  public final LinearLayout layoutCalibrationComplete;

  @NonNull
  public final LinearLayout layoutExternalMode;

  @NonNull
  public final LinearLayout layoutLiveStatus;

  @NonNull
  public final LinearLayout layoutSensorStatus;

  /**
   * listDevices and spinnerRider get no adapter from this binding, which only holds them, so
   * callers must supply one before any items show.
   */
  @NonNull
  public final ListView listDevices;

  /**
   * Held exactly as found; its range and progress stay as the layout sets them until a caller
   * changes them.
   */
  @NonNull
  public final ProgressBar progressCalibration;

  @NonNull
  public final Spinner spinnerRider;

  /**
   * The layout must declare SwitchMaterial or a subclass under this id; a plain
   * android.widget.Switch would fail the cast in bind.
   */
  @NonNull
  public final SwitchMaterial switchDataSource;

  /**
   * SyncStatusView is the app's own view class from com.valvivik.ui, and bind casts to it. The
   * layout therefore has to use that class, and renaming or moving it means updating this import
   * and type.
   */
  @NonNull
  public final SyncStatusView syncStatusView;

  /**
   * All 24 fields from here to the end are TextView. The cast in bind accepts any TextView
   * subclass under these ids, Button included.
   */
  @NonNull
  public final TextView txtAccelStatus;

  @NonNull
  public final TextView txtBatteryLevel;

  @NonNull
  public final TextView txtBleState;

  @NonNull
  public final TextView txtBleStatus;

  @NonNull
  public final TextView txtCalibrationStatus;

  @NonNull
  public final TextView txtCalibrationSuccess;

  @NonNull
  public final TextView txtConnectionStatus;

  @NonNull
  public final TextView txtCurrentHeight;

  @NonNull
  public final TextView txtForwardAxisStatus;

  @NonNull
  public final TextView txtGpsAccuracy;

  @NonNull
  public final TextView txtGpsData;

  @NonNull
  public final TextView txtGpsFixStatus;

  @NonNull
  public final TextView txtGpsStatus;

  @NonNull
  public final TextView txtGyroStatus;

  @NonNull
  public final TextView txtLeanHint;

  @NonNull
  public final TextView txtLeanInstruction;

  @NonNull
  public final TextView txtPacketCount;

  @NonNull
  public final TextView txtPhoneSensorError;

  @NonNull
  public final TextView txtSampleRate;

  @NonNull
  public final TextView txtSensorDebug;

  @NonNull
  public final TextView txtTcpSent;

  @NonNull
  public final TextView txtTcpState;

  @NonNull
  public final TextView txtTcpStatus;

  @NonNull
  public final TextView txtYawResult;

  /**
   * Takes 46 positional arguments, 24 of them TextView. Swapping two same-typed arguments in the
   * call inside bind still compiles, but each field would then hold the other's view, so that call
   * must follow this signature's order.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnAddRider,
      @NonNull Button btnCalibrate, @NonNull Button btnCalibrationDone, @NonNull Button btnLogout,
      @NonNull Button btnRefineHeight, @NonNull Button btnScan, @NonNull Button btnStartStop,
      @NonNull Button btnUpdateTcp, @NonNull ImageView iconExternalMode,
      @NonNull ImageView iconInternalMode, @NonNull View indicatorBle, @NonNull View indicatorTcp,
      @NonNull LinearLayout layoutCalibrationComplete, @NonNull LinearLayout layoutExternalMode,
      @NonNull LinearLayout layoutLiveStatus, @NonNull LinearLayout layoutSensorStatus,
      @NonNull ListView listDevices, @NonNull ProgressBar progressCalibration,
      @NonNull Spinner spinnerRider, @NonNull SwitchMaterial switchDataSource,
      @NonNull SyncStatusView syncStatusView, @NonNull TextView txtAccelStatus,
      @NonNull TextView txtBatteryLevel, @NonNull TextView txtBleState,
      @NonNull TextView txtBleStatus, @NonNull TextView txtCalibrationStatus,
      @NonNull TextView txtCalibrationSuccess, @NonNull TextView txtConnectionStatus,
      @NonNull TextView txtCurrentHeight,
      @NonNull TextView txtForwardAxisStatus, @NonNull TextView txtGpsAccuracy,
      @NonNull TextView txtGpsData, @NonNull TextView txtGpsFixStatus,
      @NonNull TextView txtGpsStatus, @NonNull TextView txtGyroStatus,
      @NonNull TextView txtLeanHint, @NonNull TextView txtLeanInstruction,
      @NonNull TextView txtPacketCount, @NonNull TextView txtPhoneSensorError,
      @NonNull TextView txtSampleRate,
      @NonNull TextView txtSensorDebug, @NonNull TextView txtTcpSent, @NonNull TextView txtTcpState,
      @NonNull TextView txtTcpStatus, @NonNull TextView txtYawResult) {
    // Plain assignments with no null checks, since bind is the only caller and has already
    // rejected nulls.
    this.rootView = rootView;
    this.btnAddRider = btnAddRider;
    this.btnCalibrate = btnCalibrate;
    this.btnCalibrationDone = btnCalibrationDone;
    this.btnLogout = btnLogout;
    this.btnRefineHeight = btnRefineHeight;
    this.btnScan = btnScan;
    this.btnStartStop = btnStartStop;
    this.btnUpdateTcp = btnUpdateTcp;
    this.iconExternalMode = iconExternalMode;
    this.iconInternalMode = iconInternalMode;
    this.indicatorBle = indicatorBle;
    this.indicatorTcp = indicatorTcp;
    this.layoutCalibrationComplete = layoutCalibrationComplete;
    this.layoutExternalMode = layoutExternalMode;
    this.layoutLiveStatus = layoutLiveStatus;
    this.layoutSensorStatus = layoutSensorStatus;
    this.listDevices = listDevices;
    this.progressCalibration = progressCalibration;
    this.spinnerRider = spinnerRider;
    this.switchDataSource = switchDataSource;
    this.syncStatusView = syncStatusView;
    this.txtAccelStatus = txtAccelStatus;
    this.txtBatteryLevel = txtBatteryLevel;
    this.txtBleState = txtBleState;
    this.txtBleStatus = txtBleStatus;
    this.txtCalibrationStatus = txtCalibrationStatus;
    this.txtCalibrationSuccess = txtCalibrationSuccess;
    this.txtConnectionStatus = txtConnectionStatus;
    this.txtCurrentHeight = txtCurrentHeight;
    this.txtForwardAxisStatus = txtForwardAxisStatus;
    this.txtGpsAccuracy = txtGpsAccuracy;
    this.txtGpsData = txtGpsData;
    this.txtGpsFixStatus = txtGpsFixStatus;
    this.txtGpsStatus = txtGpsStatus;
    this.txtGyroStatus = txtGyroStatus;
    this.txtLeanHint = txtLeanHint;
    this.txtLeanInstruction = txtLeanInstruction;
    this.txtPacketCount = txtPacketCount;
    this.txtPhoneSensorError = txtPhoneSensorError;
    this.txtSampleRate = txtSampleRate;
    this.txtSensorDebug = txtSensorDebug;
    this.txtTcpSent = txtTcpSent;
    this.txtTcpState = txtTcpState;
    this.txtTcpStatus = txtTcpStatus;
    this.txtYawResult = txtYawResult;
  }

  /**
   * Every child field is a descendant of this view, so displaying it displays them all.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the tree stays detached until the caller places
    // getRoot somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the new root rather than the parent, which
    // is the view bind must inspect. The parent only supplies the root's layout params. When
    // attachToParent is true, addView attaches the root, and a null parent throws there.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the top view of activity_main's tree, as inflate passes it; a different subtree fails
   * at the first id not found under it.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported in the exception below.
    int id;
    missingId: {
      // Lookups run from btnAddRider to txtYawResult and stop at the first null. Example: with
      // every view present except txtGpsData, the first 31 lookups succeed. id then holds
      // R.id.txtGpsData when the break runs, and the 13 lookups after it never happen.
      id = R.id.btnAddRider;
      Button btnAddRider = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnAddRider == null) {
        break missingId;
      }

      id = R.id.btnCalibrate;
      Button btnCalibrate = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnCalibrate == null) {
        break missingId;
      }

      id = R.id.btnCalibrationDone;
      Button btnCalibrationDone = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnCalibrationDone == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnRefineHeight;
      Button btnRefineHeight = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnRefineHeight == null) {
        break missingId;
      }

      id = R.id.btnScan;
      Button btnScan = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnStartStop;
      Button btnStartStop = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.btnUpdateTcp;
      Button btnUpdateTcp = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateTcp == null) {
        break missingId;
      }

      id = R.id.iconExternalMode;
      ImageView iconExternalMode = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconExternalMode == null) {
        break missingId;
      }

      id = R.id.iconInternalMode;
      ImageView iconInternalMode = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconInternalMode == null) {
        break missingId;
      }

      id = R.id.indicatorBle;
      // No cast is needed because findChildViewById already returns View, so any view class under
      // indicatorBle or indicatorTcp is accepted; only absence fails.
      View indicatorBle = ViewBindings.findChildViewById(rootView, id);
      if (indicatorBle == null) {
        break missingId;
      }

      id = R.id.indicatorTcp;
      View indicatorTcp = ViewBindings.findChildViewById(rootView, id);
      if (indicatorTcp == null) {
        break missingId;
      }

      id = R.id.layoutCalibrationComplete;
      LinearLayout layoutCalibrationComplete = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutCalibrationComplete == null) {
        break missingId;
      }

      id = R.id.layoutExternalMode;
      LinearLayout layoutExternalMode = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutExternalMode == null) {
        break missingId;
      }

      id = R.id.layoutLiveStatus;
      LinearLayout layoutLiveStatus = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutLiveStatus == null) {
        break missingId;
      }

      id = R.id.layoutSensorStatus;
      LinearLayout layoutSensorStatus = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutSensorStatus == null) {
        break missingId;
      }

      id = R.id.listDevices;
      ListView listDevices = (ListView) ViewBindings.findChildViewById(rootView, id);
      if (listDevices == null) {
        break missingId;
      }

      id = R.id.progressCalibration;
      ProgressBar progressCalibration = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressCalibration == null) {
        break missingId;
      }

      id = R.id.spinnerRider;
      Spinner spinnerRider = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (spinnerRider == null) {
        break missingId;
      }

      id = R.id.switchDataSource;
      SwitchMaterial switchDataSource = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (switchDataSource == null) {
        break missingId;
      }

      id = R.id.syncStatusView;
      // A view of another class under this id throws ClassCastException here rather than taking
      // the missing-view path.
      SyncStatusView syncStatusView = (SyncStatusView) ViewBindings.findChildViewById(rootView, id);
      if (syncStatusView == null) {
        break missingId;
      }

      id = R.id.txtAccelStatus;
      TextView txtAccelStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtAccelStatus == null) {
        break missingId;
      }

      id = R.id.txtBatteryLevel;
      TextView txtBatteryLevel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtBatteryLevel == null) {
        break missingId;
      }

      id = R.id.txtBleState;
      TextView txtBleState = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtBleState == null) {
        break missingId;
      }

      id = R.id.txtBleStatus;
      TextView txtBleStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtBleStatus == null) {
        break missingId;
      }

      id = R.id.txtCalibrationStatus;
      TextView txtCalibrationStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtCalibrationStatus == null) {
        break missingId;
      }

      id = R.id.txtCalibrationSuccess;
      TextView txtCalibrationSuccess = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtCalibrationSuccess == null) {
        break missingId;
      }

      id = R.id.txtConnectionStatus;
      TextView txtConnectionStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtConnectionStatus == null) {
        break missingId;
      }

      id = R.id.txtCurrentHeight;
      TextView txtCurrentHeight = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtCurrentHeight == null) {
        break missingId;
      }

      id = R.id.txtForwardAxisStatus;
      TextView txtForwardAxisStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtForwardAxisStatus == null) {
        break missingId;
      }

      id = R.id.txtGpsAccuracy;
      TextView txtGpsAccuracy = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtGpsAccuracy == null) {
        break missingId;
      }

      id = R.id.txtGpsData;
      TextView txtGpsData = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtGpsData == null) {
        break missingId;
      }

      id = R.id.txtGpsFixStatus;
      TextView txtGpsFixStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtGpsFixStatus == null) {
        break missingId;
      }

      id = R.id.txtGpsStatus;
      TextView txtGpsStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtGpsStatus == null) {
        break missingId;
      }

      id = R.id.txtGyroStatus;
      TextView txtGyroStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtGyroStatus == null) {
        break missingId;
      }

      id = R.id.txtLeanHint;
      TextView txtLeanHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtLeanHint == null) {
        break missingId;
      }

      id = R.id.txtLeanInstruction;
      TextView txtLeanInstruction = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtLeanInstruction == null) {
        break missingId;
      }

      id = R.id.txtPacketCount;
      TextView txtPacketCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtPacketCount == null) {
        break missingId;
      }

      id = R.id.txtPhoneSensorError;
      TextView txtPhoneSensorError = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtPhoneSensorError == null) {
        break missingId;
      }

      id = R.id.txtSampleRate;
      TextView txtSampleRate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtSampleRate == null) {
        break missingId;
      }

      id = R.id.txtSensorDebug;
      TextView txtSensorDebug = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtSensorDebug == null) {
        break missingId;
      }

      id = R.id.txtTcpSent;
      TextView txtTcpSent = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtTcpSent == null) {
        break missingId;
      }

      id = R.id.txtTcpState;
      TextView txtTcpState = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtTcpState == null) {
        break missingId;
      }

      id = R.id.txtTcpStatus;
      TextView txtTcpStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtTcpStatus == null) {
        break missingId;
      }

      id = R.id.txtYawResult;
      TextView txtYawResult = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtYawResult == null) {
        break missingId;
      }

      // Reached only when all 45 lookups returned non-null. The ScrollView cast runs here, last,
      // so a wrong root type shows up only for a tree that has every child.
      return new ActivityMainBinding((ScrollView) rootView, btnAddRider, btnCalibrate,
          btnCalibrationDone, btnLogout, btnRefineHeight, btnScan, btnStartStop, btnUpdateTcp,
          iconExternalMode, iconInternalMode, indicatorBle, indicatorTcp, layoutCalibrationComplete,
          layoutExternalMode, layoutLiveStatus, layoutSensorStatus, listDevices, progressCalibration,
          spinnerRider, switchDataSource, syncStatusView, txtAccelStatus, txtBatteryLevel,
          txtBleState, txtBleStatus, txtCalibrationStatus, txtCalibrationSuccess,
          txtConnectionStatus, txtCurrentHeight, txtForwardAxisStatus, txtGpsAccuracy, txtGpsData, txtGpsFixStatus, txtGpsStatus,
          txtGyroStatus, txtLeanHint, txtLeanInstruction, txtPacketCount, txtPhoneSensorError, txtSampleRate,
          txtSensorDebug, txtTcpSent, txtTcpState, txtTcpStatus, txtYawResult);
    }
    // Reached only through a break, so id holds the first missing view's id. For the example above
    // this gives a name of the form package:id/txtGpsData. Views later in the order may also be
    // absent, but this message does not report them.
    String missingId = rootView.getResources().getResourceName(id);
    // Propagates to inflate's caller; a partly filled binding is never returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
