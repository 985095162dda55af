// Stand-in for the maker's base library (com.hmc, not served): the dialog the screens build with init().
package com.hmc.widgets.dialog;

public class SuperDialog extends BaseSuperDialog {
    public static SuperDialog init() {
        return new SuperDialog();
    }
}
