package com.welvitix.interapp;

/**
 * Resource ids used by the SDK.
 */
public final class R {
    
    public final static class xml {
        public static final int config = 0x7f040000;
    }
    
    public final static class string {
        public static final int graphite_api_key = 0x7f0e01c5;
        public static final int graphite_host = 0x7f0e01c6;
        public static final int graphite_port = 0x7f0e01c7;
        public static final int ga_trackingId = 0x7f0e01b8;
        public static final int DEPRECATED_interapp_auth_token_key = 0x7f0e000c;
        public static final int app_name = 0x7f0e00a5;
        public static final int interapp_shared_preferences = 0x7f0e0214;
        
        public static final int interapp_alert_title = 0x7f0e020b;
        public static final int interapp_loading_msg = 0x7f0e0210;
        public static final int interapp_req_failure_msg = 0x7f0e0213;
        public static final int interapp_ok_btn = 0x7f0e0211;
        public static final int interapp_back_button = 0x7f0e020c;
    }

    public final static class style {
        public static final int AppTheme = 0x7f0f0002;

        public static final int AppBaseTheme = 0x7f0f0001;
    }
    
    public final static class bool {
        public static final int graphite_enabled = 0x7f08000e;
        public static final int ga_enabled = 0x7f08000c;
        public static final int ga_reportUncaughtExceptions = 0x7f08000d;
        public static final int ga_autoActivityTracking = 0x7f08000b;
    }
    
    public final static class integer {
        public static final int ga_dispatchPeriod = 0x7f0c0009;
    }
    
    public final static class drawable {
        public static final int interapp_dialog_warning = 0x7f02015e;
    }



}
