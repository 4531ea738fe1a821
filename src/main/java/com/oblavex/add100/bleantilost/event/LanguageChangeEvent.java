/*
 * Carries no data. BaseActivity reacts to it by calling onLanguageChange.
 */
package com.oblavex.add100.bleantilost.event;

public class LanguageChangeEvent {
    // 语言发生变化
}
