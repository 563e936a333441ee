package com.allefen.ui;

import com.allefen.main.MainActivity;

/**
 * The remote's control pad activity, in its plainest form.
 */
public class ControlPadActivity extends MainActivity {
}
