/*
 * A firmware upgrade message: a type string plus a map of named values (version, progress in
 * percent, or the tag's error status).
 */
package com.oblavex.add100.bleantilost.event;

import java.util.Map;

/**
 * 固件升级
 *
 */

public class FotaMessageEvent {

    public static final String FIREWAORK_VERSION = "1";
    public static final String PROGRESS = "2";
    public static final String ERROR = "3";

    public String type;
    public Map<String, Object> object;

}
