/*
 * Fills the update dialog's views from an UpdateBean. It compares the installed versionName with
 * the bean's last forced version to decide whether the ignore icon shows. Update hands the bean to
 * HomeActivity.update; ignore stores the bean's version under the ignoreVersion preference and
 * dismisses the dialog.
 */
package com.obberex.ynzzg.activity

import android.content.pm.PackageInfo
import android.view.View
import android.widget.ImageView
import com.obberex.ynzzg.R
import com.obberex.ynzzg.bean.UpdateBean
import com.obberex.ynzzg.compareVersionNumbers
import com.obberex.ynzzg.utils.PreferenceUtils
import com.hmc.widgets.dialog.BaseSuperDialog
import com.hmc.widgets.dialog.ViewConvertListener
import com.hmc.widgets.dialog.ViewHolder

internal class UpdateDialogConvertListener(
    private val bean: UpdateBean,
    private val homeActivity: HomeActivity,
) : ViewConvertListener {
    override fun convertView(holder: ViewHolder?, dialog: BaseSuperDialog?) {
        holder?.setText(R.id.tv_title, bean.title)
        holder?.setText(R.id.tv_version_number, "V " + bean.version)
        // Turns each backslash, backslash, n sequence in the server text into a real line break,
        // so the content shows on separate lines.
        holder?.setText(R.id.tv_content, bean.content.replace("\\\\n", "\n"))
        // Flag 0 asks only for basic package info, which includes versionName.
        val info: PackageInfo = homeActivity.packageManager.getPackageInfo(
            homeActivity.packageName, 0
        )
        val currentVersion = info.versionName
        val ivIgnore = holder?.getView(R.id.iv_ignore) as ImageView
        // Ignoring is not offered for forced updates or when below the last forced version
        ivIgnore.visibility =
            if (bean.isForceUpdate || currentVersion.compareVersionNumbers(bean.lastForceVersion) == -1) View.GONE else View.VISIBLE
        holder.setOnClickListener(R.id.tv_update) {
            homeActivity.update(bean)
        }
        holder.setOnClickListener(R.id.iv_ignore) {
            PreferenceUtils.setPrefString(
                homeActivity, "ignoreVersion",
                bean.version
            )
            dialog!!.dismiss()
        }
    }
}
