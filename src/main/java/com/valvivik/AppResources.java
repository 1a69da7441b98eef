/*
 * Holds integer resource identifiers, grouped into nested holder classes by kind: colors,
 * drawables, view ids, layouts, launcher icons, strings, one style and one XML file. Other code
 * reads them as AppResources.kind.name to look up that resource. Nothing here is computed; each
 * value is a literal assigned when its nested class is initialized, and neither the outer class
 * nor any nested class can be instantiated.
 */
package com.valvivik;

/**
 * Final and made only of static members, so it acts purely as a namespace for the nested holders.
 */
public final class AppResources {
    /**
     * Private so no instance is ever created; every nested class below repeats the same pattern
     * with its own private constructor.
     */
    private AppResources() {}

    /**
     * Color identifiers. Each value is distinct from every other in this class and from those in
     * the other holders.
     */
    public static final class color {
        /**
         * These fields are public static but not final, so they are not compile-time constants.
         * They cannot be used as switch case labels, and any code with access could reassign them
         * at run time.
         */
        public static int accent_blue      = 0x7f050019;
        public static int accent_red       = 0x7f05001c;
        public static int black            = 0x7f050023;
        public static int dark_bg          = 0x7f05003d;
        public static int purple_200       = 0x7f050307;
        public static int purple_500       = 0x7f050308;
        public static int purple_700       = 0x7f050309;
        public static int teal_200         = 0x7f050316;
        public static int teal_700         = 0x7f050317;
        public static int white            = 0x7f05031a;
        private color() {}
    }

    /**
     * Drawable identifiers; the four ic_cloud_ entries hold consecutive values, and
     * ic_notification and ic_stop follow after gaps.
     */
    public static final class drawable {
        public static int ic_cloud_done    = 0x7f0800a5;
        public static int ic_cloud_off     = 0x7f0800a6;
        public static int ic_cloud_queue   = 0x7f0800a7;
        public static int ic_cloud_upload  = 0x7f0800a8;
        public static int ic_notification  = 0x7f0800b1;
        public static int ic_stop          = 0x7f0800b3;
        private drawable() {}
    }

    /**
     * View identifiers. The values are all distinct, but declaration order does not follow numeric
     * order. For example, syncStatusView 0x7f0901e5 is declared before progressCalibration
     * 0x7f090191, so nothing should rely on field order to sort or range-check ids.
     */
    public static final class id {
        public static int btnAddRider         = 0x7f090068;
        public static int btnCalibrate        = 0x7f090069;
        public static int btnCalibrationDone  = 0x7f09006a;
        public static int btnCancelAdd        = 0x7f09006b;
        public static int btnConfirmAdd       = 0x7f09006c;
        public static int btnHeightCancel     = 0x7f09006d;
        public static int btnHeightSubmit     = 0x7f09006e;
        public static int btnLogin            = 0x7f09006f;
        public static int btnLogout           = 0x7f090070;
        public static int btnRefineHeight     = 0x7f090071;
        public static int btnScan             = 0x7f090072;
        public static int btnStartStop        = 0x7f090073;
        public static int btnUpdateTcp        = 0x7f090074;
        public static int editEmail           = 0x7f0900bf;
        public static int editHeightInput     = 0x7f0900c0;
        public static int editNewRiderName    = 0x7f0900c1;
        public static int editPassword        = 0x7f0900c2;
        public static int editServer          = 0x7f0900c3;
        public static int switchDataSource    = 0x7f0901e3;
        public static int syncStatusView      = 0x7f0901e5;
        public static int progressCalibration = 0x7f090191;
        public static int progressLogin       = 0x7f090192;
        public static int spinnerRider        = 0x7f0901cd;
        public static int iconExternalMode    = 0x7f0900f2;
        public static int iconInternalMode    = 0x7f0900f3;
        public static int iconSync            = 0x7f0900f4;
        public static int indicatorBle        = 0x7f0900ff;
        public static int indicatorTcp        = 0x7f090100;
        public static int layoutCalibrationComplete = 0x7f09010a;
        public static int layoutEmail         = 0x7f09010b;
        public static int layoutExternalMode  = 0x7f09010c;
        public static int layoutLiveStatus    = 0x7f09010d;
        public static int layoutPassword      = 0x7f09010e;
        public static int layoutSensorStatus  = 0x7f09010f;
        public static int layoutServer        = 0x7f090110;
        public static int listDevices         = 0x7f090118;
        public static int txtAccelStatus      = 0x7f090217;
        public static int txtBatteryLevel     = 0x7f090218;
        public static int txtBleState         = 0x7f090219;
        public static int txtBleStatus        = 0x7f09021a;
        public static int txtCalibrationStatus = 0x7f09021b;
        public static int txtCalibrationSuccess = 0x7f09021c;
        public static int txtCreateAccount    = 0x7f09021d;
        public static int txtCurrentHeight    = 0x7f09021e;
        public static int txtError            = 0x7f09021f;
        public static int txtForwardAxisStatus = 0x7f090220;
        public static int txtGpsAccuracy      = 0x7f090221;
        public static int txtGpsData          = 0x7f090222;
        public static int txtGpsFixStatus     = 0x7f090223;
        public static int txtGpsStatus        = 0x7f090224;
        public static int txtGyroStatus       = 0x7f090225;
        public static int txtLeanHint         = 0x7f090226;
        public static int txtLeanInstruction  = 0x7f090227;
        public static int txtPacketCount      = 0x7f090228;
        public static int txtSampleRate       = 0x7f090229;
        public static int txtSensorDebug      = 0x7f09022a;
        public static int txtSyncStatus       = 0x7f09022b;
        public static int txtTcpSent          = 0x7f09022c;
        public static int txtTcpState         = 0x7f09022d;
        public static int txtTcpStatus        = 0x7f09022e;
        public static int txtTitle            = 0x7f09022f;
        public static int txtYawResult        = 0x7f090230;
        private id() {}
    }

    /**
     * Layout identifiers. Their values differ from every view id above, so a layout id and a view
     * id can never collide by value.
     */
    public static final class layout {
        public static int activity_login           = 0x7f0b001c;
        public static int activity_main            = 0x7f0b001d;
        public static int dialog_height_refinement = 0x7f0b002e;
        public static int dialog_quick_add_rider   = 0x7f0b002f;
        public static int view_sync_status         = 0x7f0b0081;
        private layout() {}
    }

    /**
     * Launcher icon identifiers, one square and one round, with adjacent values.
     */
    public static final class mipmap {
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    /**
     * String identifiers; each names a string resource, not the text itself, so the text has to be
     * fetched through a resource lookup.
     */
    public static final class string {
        public static int app_name                  = 0x7f0f001c;
        public static int sync_settings_category    = 0x7f0f00be;
        public static int sync_settings_title       = 0x7f0f00bf;
        public static int sync_status_icon          = 0x7f0f00c0;
        public static int sync_wifi_only_summary    = 0x7f0f00c1;
        public static int sync_wifi_only_title      = 0x7f0f00c2;
        private string() {}
    }

    /**
     * The single style identifier, for the app theme.
     */
    public static final class style {
        public static int Theme_ValviVik = 0x7f100294;
        private style() {}
    }

    /**
     * The single XML resource identifier, for the sync preferences file.
     */
    public static final class xml {
        public static int sync_preferences = 0x7f120000;
        private xml() {}
    }
}
