/*
 * Declares no members and serves only as a common type for views.
 */
package com.oblavex.add100.bleantilost.ui.viewcontrol;

public interface BaseView {
}
