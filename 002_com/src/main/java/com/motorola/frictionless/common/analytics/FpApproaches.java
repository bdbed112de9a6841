/*
 * Mutable record of one feature-phone transfer step: which approach was tried, whether it
 * succeeded, why it failed, how long it took and the device model and brand. The constants give
 * the checkin tag, event name, version and analytics category it is reported under, and Attr lists
 * the report keys. clear resets every field to null or zero and is called by the constructor, so a
 * single instance can be reset and filled again for the next step.
 */
package com.motorola.frictionless.common.analytics;

public class FpApproaches {

    public static final String CHECKIN_TAG = "MOT_FSETUP_STATS";
    public static final String CHECKIN_EVENTNAME = "FP_APPROACHES";
    public static final String CHECKIN_VERSION = "1";
    public static final String GOOGLE_CATEGORY_ATTEMPT = "FP_APPROACHES";
    public enum StepType { FP_SESSION_TUTORIAL, FP_SESSION_PBAP, FP_SESSION_MIDLET, FP_SESSION_ALTERNATE  }
    public enum StepStatus { FP_SESSION_SUCCESS, FP_SESSION_FAIL }
    public StepType fp_session_step_type;
    public StepStatus fp_session_step_status;
    public String fp_session_step_fail_reason;
    public long fp_session_duration;
    public int session_id;
    /**
     * sessionDuration has no Attr key and is left out of toString, unlike fp_session_duration.
     */
    public long sessionDuration;
    public String fp_model;
    public String fp_brand;


    /**
     * Constant names match the public field names one for one, except sessionDuration, which has
     * no key.
     */
    public enum Attr {
        fp_session_step_type,
        fp_session_step_status,
        fp_session_step_fail_reason,
        fp_session_duration,
        session_id,
        fp_model,
        fp_brand
    }

    public FpApproaches(){
        clear();
    }

    public void clear() {
        fp_session_step_type = null;
        fp_session_step_status = null;
        fp_session_step_fail_reason = null;
        fp_session_duration = 0;
        session_id = 0;
        sessionDuration = 0;
        fp_model = null;
        fp_brand = null;
    }

    public String toString(){
        return "FpApproaches: fp_session_step_type " + fp_session_step_type + ", fp_session_step_status " + fp_session_step_status + ", fp_session_step_fail_reason "
        + fp_session_step_fail_reason  + ", fp_session_duration " + fp_session_duration + ", session_id " + session_id + " ,fp_model " + fp_model + " , fp_brand " + fp_brand;
    }
}
