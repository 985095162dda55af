// Stand-in for the maker's base library (com.hmc, not served): fills a dialog's views once they exist.
package com.hmc.widgets.dialog;

public interface ViewConvertListener {
    void convertView(ViewHolder holder, BaseSuperDialog dialog);
}
