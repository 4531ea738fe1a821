package com.oblavex.add100.bleantilost.event;

/**
 * 退出系统事件
 *
 */

public class APPExitEvent {
}
