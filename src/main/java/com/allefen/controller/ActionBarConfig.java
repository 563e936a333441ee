/*
 * Describes the action bar that a page hands to MainActivity through
 * BaseFragment.setActionBarConfig. The three enums keep the shown and hidden choices apart, and
 * every field is set once in the constructor.
 */
package com.allefen.controller;

import java.util.List;

/**
 * How a page wants the action bar: shown or not, its up indicator and logo, its title and the menu
 * items shown on its right side.
 */
public class ActionBarConfig {

    public enum ActionBarVisibility {
        ActionBarShown,
        ActionBarHidden
    }

    public enum ActionBarIndicatorVisibility {
        IndicatorShown,
        IndicatorHidden
    }

    public enum ActionBarLogoVisibility {
        LogoShown,
        LogoHidden
    }

    private final ActionBarVisibility visibility;
    private final ActionBarIndicatorVisibility indicatorVisibility;
    private final ActionBarLogoVisibility logoVisibility;
    private final String title;
    /**
     * The caller's list is kept as given, not copied, so later changes to it show here.
     */
    private final List<Integer> rightSideItems;

    public ActionBarConfig(ActionBarVisibility visibility, ActionBarIndicatorVisibility indicatorVisibility,
                           ActionBarLogoVisibility logoVisibility, String title, List<Integer> rightSideItems) {
        this.visibility = visibility;
        this.indicatorVisibility = indicatorVisibility;
        this.logoVisibility = logoVisibility;
        this.title = title;
        this.rightSideItems = rightSideItems;
    }

    public ActionBarVisibility getVisibility() {
        return visibility;
    }

    public ActionBarIndicatorVisibility getIndicatorVisibility() {
        return indicatorVisibility;
    }

    public ActionBarLogoVisibility getLogoVisibility() {
        return logoVisibility;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The ids of the menu items shown; null shows none.
     */
    public List<Integer> getRightSideItems() {
        return rightSideItems;
    }
}
