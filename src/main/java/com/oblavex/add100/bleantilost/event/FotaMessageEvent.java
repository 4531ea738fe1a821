/*
 * A firmware upgrade message: a type string plus a map of named values.
 */
package com.oblavex.add100.bleantilost.event;

import java.util.Map;

/**
 * 固件升级
 *
 */

public class FotaMessageEvent {

    public static final String FIREWAORK_VERSION = "1";

    public String type;
    public Map<String, Object> object;

}
